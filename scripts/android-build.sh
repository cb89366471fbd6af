#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven resolved (lists written
# by dependency:build-classpath), puts their classes on the class paths, links the app's and the
# libraries' resources with aapt (R sources and the resource apk) and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$1"
base=$(pwd)
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/test-config/com/android/tools
res_args=()
packages=()
runtime=$(tr ':' ' ' < $t/aar-runtime.txt)
for aar in $(tr ':' ' ' < $t/aar-test.txt); do
    dir=$t/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    case " $runtime " in
        *" $aar "*) classes=$t/classes
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi ;;
        *) classes=$t/test-classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $classes
done
rm -rf $t/r-new && mkdir -p $t/r-new
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    -J $t/r-new -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
(cd $t/r-new && find . -name R.java) | while read -r f; do
    cmp -s "$t/r-new/$f" "$t/generated-sources/r/$f" || { mkdir -p "$(dirname "$t/generated-sources/r/$f")"; cp "$t/r-new/$f" "$t/generated-sources/r/$f"; }
done
cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.bribevel.filetransfer
PROPS
