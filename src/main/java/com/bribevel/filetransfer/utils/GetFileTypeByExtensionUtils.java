/*
 * Maps a file extension, including its leading dot, to one of the integer type codes, and maps
 * codes to labels. Matching ignores case and tries video, image and audio lists, then document,
 * spreadsheet and PDF literals, returning the first hit. An unmatched extension gives -1, so "mp4"
 * without its dot is -1 while ".MP4" is TYPE_VIDEO.
 */
package com.bribevel.filetransfer.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetFileTypeByExtensionUtils {
    public static final int TYPE_VIDEO = 1001;
    public static final int TYPE_IMAGE = 1002;
    public static final int TYPE_AUDIO = 1003;
    public static final int TYPE_WORD = 1004;
    public static final int TYPE_EXCEL = 1005;
    public static final int TYPE_PDF = 1006;
    private static List<String> listOfVideoExt = new ArrayList<>(Arrays.asList(".hevc",".3g2",".3gp",".asf",".avi",".flv",".m4v",".mov",".mp4",".mpg",".rm",".srt",".wmv",".swf",".vob" ));
    private static List<String> listOfAudioExt = new ArrayList<>(Arrays.asList(".aif",".iff",".m3u",".m4a",".mid", ".mp3",".mpa",".wav",".wma", ".ogg",".aac" ));
    /**
     * ".iff" also appears in the audio list, but images are checked first, so ".iff" yields
     * TYPE_IMAGE; the repeated ".tga" changes nothing.
     */
    private static List<String> listOfImageExt = new ArrayList<>(Arrays.asList(".heic",".heif",".bmp",".dds",".gif",".jpg",".jpeg",".png",".psd",".pspimage",".tga",".thm",".tif",".tiff",".yuv",".3dm",".3ds",".max",".obj",".rle",".dib",".fxg",".iff",".tdi",".pcx",".tga",".vda",".icb", ".vst"  ));
    public static int getFileType(String fileExtension){
        int result = -1;
        // Lower-casing lets ".JPG" match ".jpg"; fileExtension must not be null.
        String cleanedExt = fileExtension.toLowerCase();
        for(String videoExt: listOfVideoExt) {
            if (videoExt.equals(cleanedExt)) {
                return TYPE_VIDEO;
            }
        }

        for (String imageExt : listOfImageExt){
            if(imageExt.equals(cleanedExt)){
                return TYPE_IMAGE;
            }
        }

        for (String audioExt : listOfAudioExt){
            if(audioExt.equals(cleanedExt)){
                return TYPE_AUDIO;
            }
        }

        // Plain text files are grouped with Word documents under TYPE_WORD.
        if(cleanedExt.equals(".doc") || cleanedExt.equals(".docx") || cleanedExt.equals(".txt")){
            return TYPE_WORD;
        }

        if(cleanedExt.equals(".xls") || cleanedExt.equals(".xlsx")){
            return TYPE_EXCEL;
        }

        if(cleanedExt.equals(".pdf")){
            return TYPE_PDF;
        }
        return result;
    }

    public static String fileTypeToString(int type){
        // Only four codes have labels; TYPE_EXCEL, TYPE_PDF, -1 and any other value fall through
        // to "xxx", and TYPE_WORD is labelled "DOCUMENT".
        String result = "xxx";
        switch (type){
            case GetFileTypeByExtensionUtils.TYPE_AUDIO: result = "AUDIO"; break;
            case GetFileTypeByExtensionUtils.TYPE_VIDEO: result = "VIDEO"; break;
            case GetFileTypeByExtensionUtils.TYPE_IMAGE: result = "IMAGE"; break;
            case GetFileTypeByExtensionUtils.TYPE_WORD: result = "DOCUMENT"; break;
        }
        return result;
    }
}
