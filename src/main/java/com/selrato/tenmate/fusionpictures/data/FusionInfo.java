/*
 * Describes a saved fusion as a list of materials, each a file name, a four-value parameter list
 * and a visibility, together with the base image size, a parent id and a format version. Only
 * @Expose fields are serialized when Gson is set to honour that annotation, so bitmap and
 * outputPath stay runtime-only. The buildInfo overloads build materials from name/parameter pairs,
 * optionally with visibilities, or from a FusionInfoV2. mapFusionPath turns the stored names into
 * paths under a directory.
 */
package com.selrato.tenmate.fusionpictures.data;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.selrato.common.Utils;
import com.selrato.common.data.Pair;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;

import java.io.File;
import java.util.ArrayList;

import javax.annotation.Nullable;

public class FusionInfo {
  @Expose
  private ArrayList<MaterialInfo> materialInfo;
  @Expose
  private String mPId;
  @Expose
  private int mImgWidth;
  @Expose
  private int mImgHeight;
  @Expose
  private int mVersion;

  public static class MaterialInfo
  {
    @Expose
    public String filename;
    @Expose
    public ArrayList<Float> parameter;
    @Expose
    public int visibility;

    public Bitmap bitmap;
    public File outputPath;

    public MaterialInfo() { }

    /**
     * Copies field by field; the parameter list and bitmap are shared with rhs, not duplicated.
     */
    public MaterialInfo(MaterialInfo rhs)
    {
      filename = rhs.filename;
      parameter = rhs.parameter;
      visibility = rhs.visibility;
      bitmap = rhs.bitmap;
      outputPath = rhs.outputPath;
    }

    /**
     * Only a named material with exactly four parameters counts, so three or five values give
     * false.
     */
    public boolean isValidToSave() {
      return(filename != null && parameter != null &&
          parameter.size() == 4);
    }

    @Override
    public String toString() {
      // A visibility of 0 prints as visible, and any other value prints as invisible.
      return String.format("MaterialInfo: {\n" +
          "\tfilename: %s, \n" +
          "\tparameter: %s, \n" +
          "\tvisibility: %s, \n" +
          "\tBitmap: %s, \n" +
          "\toutputPath: %s", filename, "["+ Utils.join(",", parameter)+ "]", 
          (visibility == 0)? "visible" : "invisible", 
              bitmap, outputPath);
    }
  }

  public FusionInfo() { }
  public FusionInfo(int formatVersion, ArrayList<MaterialInfo> materials,
      int imgWidth, int imgHeight, String parentId) {
    mPId = parentId;
    materialInfo = materials; 
    mImgWidth = imgWidth;
    mImgHeight = imgHeight;
    mVersion = formatVersion;
    MyDebugUtils.checkNotNull(materialInfo);
  }

  public ArrayList<MaterialInfo> getMaterialInfo() { return materialInfo; }
  public int getFormatVersion() { return mVersion; }
  public String getParentId() { return mPId; }
  public int getVersion() { return mVersion; }

  /**
   * Rewrites each material in place: with path /d, a.png becomes /d/a.png and outputPath becomes
   * /d. A second call adds the prefix again. A null or empty list is left as it is, with a
   * warning.
   */
  public void mapFusionPath(File path) {
    final ArrayList<MaterialInfo> info = new ArrayList<MaterialInfo>();
    if(materialInfo == null || materialInfo.size() == 0) {
      LogUtil.w("FusionInformation", "fusion_info is empty");
      return;
    }
    for(MaterialInfo f : materialInfo) { 
      f.filename = path +"/"+ f.filename; 
      f.outputPath = path;
      info.add(f);
    }
    materialInfo = info;
  }

  public int getImageWidth() { return mImgWidth; }
  public int getImageHeight() { return mImgHeight; }

  public boolean isEmpty() {
    return(materialInfo == null || materialInfo.size() <= 0);
  }

  @Override
  public String toString() {
    return (isEmpty())? "<empty>" : String.format("ver: %d, pid: %s, info: %s, size(%d, %d)", getFormatVersion(), getParentId(),
        Utils.join(",", getMaterialInfo()), mImgWidth, mImgHeight);
  }

  public static FusionInfo buildInfo(ArrayList<Pair<String, ArrayList<Float>>> paramList,
      int imgWidth, int imgHeight, String parentId) {
    // Defaults to format version 4 with no visibility list, so every material gets visibility 0.
    return buildInfo(4, paramList, null, imgWidth, imgHeight, parentId);
  }

  public static FusionInfo buildInfo(int formatVersion, ArrayList<Pair<String, ArrayList<Float>>> paramList,
      int imgWidth, int imgHeight, String parentId) {
    return buildInfo(formatVersion, paramList, null, imgWidth, imgHeight, parentId);
  }

  public static FusionInfo buildInfo(int formatVersion, ArrayList<Pair<String, ArrayList<Float>>> paramList,
      @Nullable ArrayList<Integer> visibility, int imgWidth, int imgHeight, String parentId) {
    final ArrayList<MaterialInfo> materials = new ArrayList<MaterialInfo>();
    int index = 0;
    // Visibilities pair with paramList by index, and paramList must not be null. A failing lookup,
    // such as index 2 of a two-item list, is logged and leaves 0. The finally block still adds the
    // material, so there is one material per pair.
    for(Pair<String, ArrayList<Float>> params : paramList) {
      int v = 0;
      try {
        if(visibility != null) { v = visibility.get(index); }
      } catch (Exception ex) {
        LogUtil.e("FusionInfo", "buildInfo:", ex);
      } finally {
        final MaterialInfo info = new MaterialInfo();
        info.filename = params.first;
        info.parameter = params.second;
        info.visibility = v;
        materials.add(info);
      }
      index ++;
    }
    return(new FusionInfo(formatVersion, materials, imgWidth, imgHeight, parentId));
  }

  /**
   * Returns null for a null v2, and no materials for a v2 without a list. V2 carries no
   * visibility, so every material comes out visible.
   */
  public static FusionInfo buildInfo(FusionInfoV2 v2) {
    return (v2 != null)?
    buildInfo(v2.getFormatVersion(), (v2.getFusionInfo() != null)? v2.getFusionInfo()
        : new ArrayList<Pair<String, ArrayList<Float>>>(), null,
        v2.getImageWidth(), v2.getImageHeight(), v2.getParentId()) : null;
  }

  /**
   * Wraps the given list directly; unlike buildInfo, it creates no new MaterialInfo objects.
   */
  public static FusionInfo build(int formatVersion, ArrayList<MaterialInfo> materials,
      int imgWidth, int imgHeight, String parentId)
  {
    return new FusionInfo(formatVersion, materials, imgWidth, imgHeight, parentId);
  }

  public static final String TAG = "FusionInfo";
}
