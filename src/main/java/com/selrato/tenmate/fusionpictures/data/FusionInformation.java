package com.selrato.tenmate.fusionpictures.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes and reads fusion info files. A file is the fusion picture followed by a zip of the info
 * (JSON) and the material PNGs, the zip's length (4 bytes) and "FUSN", so it still opens as the
 * picture and carries its materials (a shared one too); a plain JSON file is read too. The
 * materials are read from the folder named after the file, by the names the info lists; those
 * missing there are taken out of the zip.
 */
public class FusionInformation {
    private static final String TAG = "FusionInformation";
    public static final int FORMAT_VERSION = 4;
    private static final byte[] MAGIC = {'F', 'U', 'S', 'N'};
    private static final int MAX_INFO_LENGTH = 64 * 1024 * 1024;
    private static final String INFO_ENTRY = "fusion.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Writes only the @Expose fields of the info classes (so no bitmap or path), and every field
     * of other classes such as Pair.
     */
    private static final Gson sGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            Class<?> c = f.getDeclaringClass();
            boolean infoClass = c == FusionInfo.class || c == FusionInfo.MaterialInfo.class
                    || c == FusionInfoV2.class || c == FusionInfoWrapperForDeserialize.class;
            return infoClass && f.getAnnotation(Expose.class) == null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();

    public static Gson getGson() {
        return sGson;
    }

    /**
     * Saves the materials and the info beside them in the template folder; baseName names the
     * file. Returns the info file, or null when it cannot be written.
     */
    public static File saveFusionInformation(Context context, String baseName,
                                             SaveFusions.MaterialFusionInterface fusion,
                                             File outputImage, String parentId) {
        File dir = LocalMaterial.getDefaultTemplateStoreDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.e(TAG, "cannot create folder: " + dir);
            return null;
        }
        File infoFile = new File(dir, baseName + ".png");
        for (int i = 1; infoFile.exists() || getMaterialDir(infoFile).exists(); i++) {
            infoFile = new File(dir, baseName + "-" + i + ".png");
        }
        File materialDir = getMaterialDir(infoFile);
        try {
            ArrayList<FusionInfo.MaterialInfo> saved = new ArrayList<FusionInfo.MaterialInfo>();
            ArrayList<FusionInfo.MaterialInfo> list = fusion.getFusionInformation();
            if (list != null) {
                for (FusionInfo.MaterialInfo info : list) {
                    FusionInfo.MaterialInfo copy = saveMaterial(info, materialDir, saved.size());
                    if (copy != null) {
                        saved.add(copy);
                    }
                }
            }
            FusionInfo fusionInfo = FusionInfo.build(FORMAT_VERSION, saved,
                    fusion.getImageWidth(), fusion.getImageHeight(), parentId);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(zip);
            zos.putNextEntry(new ZipEntry(INFO_ENTRY));
            zos.write(sGson.toJson(fusionInfo).getBytes(UTF8));
            for (FusionInfo.MaterialInfo info : saved) {
                zos.putNextEntry(new ZipEntry(info.filename));
                copy(new FileInputStream(new File(materialDir, info.filename)), zos);
            }
            zos.close();
            OutputStream os = new FileOutputStream(infoFile);
            try {
                if (outputImage != null && outputImage.isFile()) {
                    copy(new FileInputStream(outputImage), os);
                }
                zip.writeTo(os);
                os.write(ByteBuffer.allocate(4).putInt(zip.size()).array());
                os.write(MAGIC);
            } finally {
                os.close();
            }
            return infoFile;
        } catch (Exception e) {
            LogUtil.e(TAG, "saveFusionInformation: " + infoFile, e);
            infoFile.delete();
            return null;
        }
    }

    /**
     * Writes one material as a PNG (from its bitmap, or a copy of its file) and returns its info
     * with the file name relative to the folder; null when it has no picture or no parameters.
     */
    private static FusionInfo.MaterialInfo saveMaterial(FusionInfo.MaterialInfo info, File materialDir,
                                                        int index) throws IOException {
        if (info == null || info.parameter == null || info.parameter.size() != 4) {
            return null;
        }
        String name = "material_" + index + ".png";
        File file = new File(materialDir, name);
        boolean hasBitmap = info.bitmap != null && !info.bitmap.isRecycled();
        boolean hasFile = info.filename != null && new File(info.filename).isFile();
        if (!hasBitmap && !hasFile) {
            LogUtil.w(TAG, "material without picture: " + info);
            return null;
        }
        if (!materialDir.isDirectory() && !materialDir.mkdirs()) {
            throw new IOException("cannot create folder: " + materialDir);
        }
        OutputStream os = new FileOutputStream(file);
        try {
            if (hasBitmap) {
                info.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } else {
                copy(new FileInputStream(info.filename), os);
            }
        } finally {
            os.close();
        }
        FusionInfo.MaterialInfo copy = new FusionInfo.MaterialInfo(info);
        copy.filename = name;
        copy.bitmap = null;
        copy.outputPath = null;
        return copy.isValidToSave() ? copy : null;
    }

    /**
     * Reads an info file of any stored form; the material file names come back as full paths, the
     * materials it carries being put in its folder when not there. Returns null when the file has
     * no info.
     */
    public static FusionInfo loadFusionInformation(Context context, File file) {
        if (file == null || !file.isFile()) {
            LogUtil.w(TAG, "no fusion info file: " + file);
            return null;
        }
        try {
            String json = readInfo(file, getMaterialDir(file));
            if (json == null) {
                return null;
            }
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();
            FusionInfo info;
            if (object.has("materialInfo")) {
                info = sGson.fromJson(object, FusionInfo.class);
            } else if (object.has("mFusionInfo")) {
                info = FusionInfo.buildInfo(sGson.fromJson(object, FusionInfoV2.class));
            } else if (object.has("a")) {
                info = FusionInfo.buildInfo(sGson.fromJson(object, FusionInfoWrapperForDeserialize.class)
                        .toFusionInfo());
            } else {
                LogUtil.w(TAG, "unknown fusion info: " + file);
                return null;
            }
            if (info != null) {
                info.mapFusionPath(getMaterialDir(file));
            }
            return info;
        } catch (Exception e) {
            LogUtil.e(TAG, "loadFusionInformation: " + file, e);
            return null;
        }
    }

    /**
     * Formats before 4 kept the material centre (parameters 2 and 3) in pixels of the fused image;
     * they become the fractions of the image size that format 4 keeps. width and height are the
     * size to fall back on when the info has none.
     */
    public static void fixParameter(ArrayList<Float> parameter, FusionInfo info, int width, int height) {
        if (parameter == null || parameter.size() < 4 || info == null
                || info.getFormatVersion() >= FORMAT_VERSION) {
            return;
        }
        int w = (info.getImageWidth() > 0) ? info.getImageWidth() : width;
        int h = (info.getImageHeight() > 0) ? info.getImageHeight() : height;
        if (w <= 0 || h <= 0) {
            return;
        }
        parameter.set(2, parameter.get(2) / w);
        parameter.set(3, parameter.get(3) / h);
    }

    /**
     * The folder of the materials of an info file: its name without the extension.
     */
    private static File getMaterialDir(File infoFile) {
        String name = infoFile.getName();
        int dot = name.lastIndexOf('.');
        return new File(infoFile.getParentFile(), (dot > 0) ? name.substring(0, dot) : name + "_materials");
    }

    /**
     * The JSON after the picture (its materials put in materialDir when missing), or the whole
     * file when it is plain JSON; null otherwise.
     */
    private static String readInfo(File file, File materialDir) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long length = raf.length();
            if (length >= 8) {
                byte[] tail = new byte[8];
                raf.seek(length - 8);
                raf.readFully(tail);
                if (tail[4] == MAGIC[0] && tail[5] == MAGIC[1] && tail[6] == MAGIC[2] && tail[7] == MAGIC[3]) {
                    int size = ByteBuffer.wrap(tail, 0, 4).getInt();
                    if (size <= 0 || size > length - 8 || size > MAX_INFO_LENGTH) {
                        return null;
                    }
                    byte[] zip = new byte[size];
                    raf.seek(length - 8 - size);
                    raf.readFully(zip);
                    return unzip(zip, materialDir);
                }
            }
            if (length > 0 && length <= MAX_INFO_LENGTH) {
                byte[] all = new byte[(int) length];
                raf.seek(0);
                raf.readFully(all);
                String s = new String(all, UTF8).trim();
                return s.startsWith("{") ? s : null;
            }
            return null;
        } finally {
            raf.close();
        }
    }

    /**
     * The info entry of the zip; the other entries are written into materialDir unless there.
     */
    private static String unzip(byte[] zip, File materialDir) throws IOException {
        String json = null;
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                if (INFO_ENTRY.equals(entry.getName())) {
                    json = new String(readAll(zis), UTF8);
                } else {
                    File material = new File(materialDir, new File(entry.getName()).getName());
                    if (!material.isFile() && (materialDir.isDirectory() || materialDir.mkdirs())) {
                        OutputStream os = new FileOutputStream(material);
                        try {
                            os.write(readAll(zis));
                        } finally {
                            os.close();
                        }
                    }
                }
            }
        } finally {
            zis.close();
        }
        return json;
    }

    /** The rest of the stream (of a zip entry), which stays open. */
    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; ) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
    }
}
