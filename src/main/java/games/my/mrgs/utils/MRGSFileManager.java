/*
 * Static file-system helpers for app-private storage. They resolve the writable "Documents"
 * directory under the app data directory and build working subfolders there. They also read and
 * write whole files as byte arrays, delete, list, copy and move files and directory trees, and
 * parse file extensions. Most methods report failure through a boolean or null result, with
 * logging, instead of throwing. The exception is fileToString, which can throw IOException.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Вспомогательный класс, для работы с файлами
 */


@SuppressWarnings({"SameParameterValue", "ResultOfMethodCallIgnored", "WeakerAccess"})
public class MRGSFileManager {

    // Subfolder name created under the application data directory by getWritableAppPath.
    private static final String _documents = "Documents";

    /* Наличие доступного хранилища */

    /**
     * Доступность SD-карты для чтения и записи
     */
    public static boolean availableSDCard() {
        // Only the fully mounted state counts; read-only or unmounted storage returns false.
        return(Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED));
    }

    /* DIR */

    /**
     * Получить путь для чтения записи(или для чтения в случае иных данных)
     * Получен из контекста MRGService
     */
    public static String getWritableAppPath() {
        // Depends on MRGService already holding an application context; otherwise the overload
        // returns an empty string.
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     * Получить путь к там где можно писать приложение
     */

    public static String getWritableAppPath(Context appContext) {
        // An empty string is returned with no context or no ApplicationInfo, so callers that
        // append a subfolder name get a relative path.
        if (appContext == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        if (applicationInfo == null) {
            return "";
        }

        String applicationDirectory = applicationInfo.dataDir + File.separator;
        String documentDirectory = applicationDirectory + MRGSFileManager._documents + File.separator;

        // When "Documents" cannot be created, the data directory itself is returned. Either way
        // the result ends with a separator, so callers can append a name directly.
        if (createDirs(documentDirectory)) {
            return documentDirectory;
        } else {
            return applicationDirectory;
        }
    }

    /** Путь к папке с кэшированными запросами */
    public static String getPastboardPath() {
        // The folder is created on each call if absent. Creation failure is ignored, and the path
        // is returned anyway.
        String res =  getWritableAppPath() + "mrgservice/";

        if (!existFile(res))
            MRGSFileManager.createDirs(res);

        return res;
    }

    public static String getAuthPath() {
        String res =  getWritableAppPath() + "mrgsauth/";

        // Same pattern as getPastboardPath, but for the "mrgsauth/" folder.
        if (!MRGSFileManager.existFile(res))
            MRGSFileManager.createDirs(res);

        return res;
    }

    /**
     * Проверка на существование пути
     */
    public static boolean existFile(String filepath) {
        // Проверяем существование в этой папке файла
        File file = new File(filepath);
        return file.exists();
    }

    // A separator is prefixed to every path, so relative input is resolved from the filesystem
    // root. The result is true if the directory already existed or mkdirs created it with all
    // missing parents.
    public static boolean createDirs(String dirsPath)
    {
        // Формируем путь к папке
        File cacheDir = new File(File.separator + dirsPath);
        // Проверяем есть ли такая папка и создаем если необходимо
        return(cacheDir.exists() || cacheDir.mkdirs());
    }

    /* store */

    /**
     * Записать в файл
     * @param data - данные
     * @param filepath - путь к файлу
     */
    public static boolean writeFile(byte[] data, String filepath) {
        return(writeFile(data, new File(filepath)));
    }

    /**
     * Записать в файл
     * @param data - данные
     * @param file - файл
     */
    public static boolean writeFile(byte[] data, File file) {

        // FileOutputStream creates the file or truncates an existing one, so old content is
        // replaced, not appended to.
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            MRGSLog.error("MRGService", e);
            return(false);
        }

        try {
            fos.write(data);
            fos.close();
            return(true);
        } catch (IOException e) {
            Log.e("MRGService",e.getMessage(), e);
            // On write failure the stream is still closed before returning false, which may leave
            // a partial file.
            MRGSStreamUtils.closeSilently(fos);
            return(false);
        }
    }

    /* load */

    /**
     * Прочитать файл
     */
    public static byte[] readFile(String filepath) {
        return(readFile(new File(filepath)));
    }

    /**
     * Прочитать файл
     */
    public static byte[] readFile(File file) {
        // The result is null for a null file, a missing file or an I/O error. An existing empty
        // file yields a zero-length array.
        byte[] resArray = null;
        if(file == null) return(resArray);

        if(file.exists()) {
            try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                // The whole file is read into one array sized from the file length, so memory use
                // equals the file size.
                resArray = new byte[(int)reader.length()];

                reader.read(resArray);
            } catch (IOException e) {
                Log.e("MRGService",e.getMessage(), e);
                resArray = null;
            }
        }
        return(resArray);
    }

    /* Delete */

    /**
     * Удалить файл
     */
    public static boolean deleteFile(String filepath) {
        // A path that does not exist counts as already deleted and returns true.
        if(existFile(filepath)) {
            File file = new File(filepath);
            return(file.delete());
        }

        return(true);
    }

    /**
     * Удалить файл <MRGS>
     */
    public static boolean deleteFileSilently(File file) {
        boolean result = false;

        try {
            if (file != null) {
                // Returns false for null, for a failed delete, or when delete throws, for example
                // on a security check.
                if (file.delete()) {
                    result = true;
                }
            }
        }
        catch (Exception exception) {
            // exception silently
        }

        return result;
    }

    /**
     * Удалить директорию <MRGS>
     */
    public static boolean deleteDirectory(File dir) {

        boolean result = false;

        // Depth-first removal. Child failures are not reported, so the result reflects only
        // whether the top directory itself was removed, which fails if anything remained inside. A
        // missing path or a plain file returns false.
        if (dir.exists() && dir.isDirectory()) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file != null && file.isDirectory()) {
                        deleteDirectory(file);
                    }
                    else {
                        deleteFileSilently(file);
                    }
                }
            }

            try {
                if (dir.delete()) {
                    result = true;
                }
            }
            catch (Exception exception) {
                // exception silently
            }
        }

        return result;
    }

    /**
     * работа с файлами
     */

    public static MRGSList getListFilesOfDirectory(String directory, final String prefix, final String extension) {
        // получаем файлы директории по префиксу и расширению
        File dirFile = new File(directory);
        // A null prefix or extension matches every name. The extension is given without the dot:
        // prefix "req_" with extension "json" matches "req_1.json".
        File[] files = dirFile.listFiles(new FilenameFilter() {			// создание списка таких файлов
            @Override
            public boolean accept(File dir, String filename) {
                boolean prefFlag = prefix == null || filename.startsWith(prefix);
                boolean extFlag = extension == null || filename.endsWith("." + extension);

                return prefFlag && extFlag;
            }
        });

        MRGSList list = new MRGSList();
        // listFiles returns null for a missing or unreadable directory, which gives an empty list.
        // Order follows listFiles and is not sorted.
        if (files != null) {
            for(File file : files) {
                list.add(file.getPath());
            }
        }
        return(list);
    }

    public static MRGSList getListFilesOfDirectory(String directory) {
        return(getListFilesOfDirectory(directory, null, null));
    }

    public static boolean removeContentOfDirectory(String fileName) {
        return removeContentOfDirectory(new File(fileName));
    }

    // Removes the contents and then the directory itself. It stops and returns false at the first
    // plain file it cannot delete, leaving the rest. A failed subdirectory does not stop it, but
    // the final delete then fails because the directory is not empty.
    public static boolean removeContentOfDirectory(File file) {

        File[] files = file.listFiles();
        if (files != null) {
            for (File toDelete : files) {
                if (toDelete.isDirectory()) {
                    removeContentOfDirectory(toDelete);
                } else {
                    if (!toDelete.delete()) {
                        MRGSLog.error(String.format("Fail to delete file '%s'", toDelete.getAbsolutePath()));
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    public static boolean copyFileOrDirectory(File srcDir, File dstDir) {

        if (srcDir.isDirectory()) {
            // mkdir creates only the last level, so the destination's parent must already exist.
            if (!dstDir.exists() && !dstDir.mkdir()) {
                MRGSLog.error(String.format("Fail to create target directory while copying '%s' to '%s'", srcDir.getAbsolutePath(), dstDir.getAbsolutePath()));
                return false;
            }

            String[] children = srcDir.list();
            // list() returns null when the directory can't be read.
            if (children == null) {
                return false;
            }
            for (String child: children) {
                // Recursion stops at the first failing child, which can leave a partial copy in
                // the destination.
                if (!copyFileOrDirectory(new File(srcDir, child), new File(dstDir, child))) {
                    return false;
                }
            }
        } else{
            // If its a file, copy it.
            try (InputStream in = new FileInputStream(srcDir); OutputStream out = new FileOutputStream(dstDir)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                MRGSLog.error(String.format("Fail to copy '%s' to '%s'", srcDir.getAbsolutePath(), dstDir.getAbsolutePath()));
                return false;
            }
        }

        return true;
    }

    /**
     * Преобразует содержимое файла в строку
     *
     * @param file - путь к файлу
     * @return - содержимое файла
     */
    public static String fileToString(File file) throws IOException {
        // Reads the whole file as text through MRGSStreamUtils; errors are thrown to the caller
        // rather than logged.
        return MRGSStreamUtils.streamToString(new FileInputStream(file));
    }

    public static File moveFile(File inputFile, File outputFolder) {

        File outputFile = null;

        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            if (!outputFolder.exists())
                outputFolder.mkdirs();

            // Re-checking after mkdirs turns a failed folder creation into a null result.
            if (!outputFolder.exists())
                return null;

            //create output file if it doesn't exist
            outputFile = new File (outputFolder, inputFile.getName());
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            if (!outputFile.exists())
                return null;


            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);

            MRGSStreamUtils.copy(in, out, 8192);

            // The move is a copy followed by delete. The delete result is not checked, so the new
            // file is returned even if the source remains.
            inputFile.delete();

        }  catch (Exception e) {
            Log.e("MRGService", "Couldn't move a file, cause: " + e);
            // Any failure returns null. A destination file that was created or partly written is
            // left in place.
            outputFile = null;
        }
        finally {
            MRGSStreamUtils.closeSilently(in);
            MRGSStreamUtils.closeSilently(out);
        }

        return outputFile;

    }

    public static String getFileExtension(String path) {

        String result = null;

        // The last dot in the whole path is used: "photo.tar.gz" gives "gz", "name." gives "", and
        // a path without a dot gives null.
        int dotPos = path.lastIndexOf(".");
        if (dotPos >= 0) {
            result = path.substring(dotPos + 1);
        }

        return result;
    }

    public static boolean hasFileExtension(String path) {
        String ext = getFileExtension(path);
        // Both a null extension and an empty one, as in "name.", count as having no extension.
        return MRGSStringUtils.isNotEmpty(ext);
    }
}
