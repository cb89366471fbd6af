// Stand-in for the HEIF converter library (linc.com.heifconverter), which no registry here
// serves: only the members HeicConverterActivity calls. convert() decodes the source with
// Android's BitmapFactory and writes <name><format> at the given quality into the app's
// getExternalFilesDir(DIRECTORY_DCIM), where HeicConverterActivity looks for it.
package linc.com.heifconverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeifConverter {
    public static final HeifConverter INSTANCE = new HeifConverter();
    private Context context;
    private String sourcePath;
    private String format = ".jpg";
    private int quality = 100;
    private String fileName;
    private boolean saveResultImage;

    public HeifConverter useContext(Context context) {
        this.context = context;
        return this;
    }

    public HeifConverter fromFile(String path) {
        sourcePath = path;
        return this;
    }

    public HeifConverter withOutputFormat(String format) {
        this.format = format;
        return this;
    }

    public HeifConverter withOutputQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public HeifConverter saveFileWithName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public HeifConverter saveResultImage(boolean save) {
        saveResultImage = save;
        return this;
    }

    public void convert() {
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        if (bitmap == null || !saveResultImage) {
            return;
        }
        Bitmap.CompressFormat compressFormat = format.equalsIgnoreCase(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        File out = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), fileName + format);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(compressFormat, quality, stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
