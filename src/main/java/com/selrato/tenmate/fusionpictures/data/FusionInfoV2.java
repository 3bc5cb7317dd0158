/*
 * Holds the older fusion description, in which each material is only a (file name, parameter list)
 * pair with no visibility, alongside the image size, parent id and format version.
 * FusionInfo.buildInfo(FusionInfoV2) converts it to the current form, and
 * FusionInfoWrapperForDeserialize produces it from stored data.
 */
package com.selrato.tenmate.fusionpictures.data;

import com.google.gson.annotations.Expose;
import com.selrato.common.Utils;
import com.selrato.common.data.Pair;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;

import java.io.File;
import java.util.ArrayList;

public class FusionInfoV2 {
  @Expose
  private ArrayList<Pair<String, ArrayList<Float>>> mFusionInfo;

  @Expose
  private String mPId;
  @Expose
  private int mImgWidth;
  @Expose
  private int mImgHeight;
  @Expose
  private int mVersion;

  public FusionInfoV2() {
  
  }
  public FusionInfoV2(int formatVersion, ArrayList<Pair<String, ArrayList<Float>>> fusionInfo,
      int imgWidth, int imgHeight, String parentId) {
    mPId = parentId;
    mFusionInfo = fusionInfo; 
    mImgWidth = imgWidth;
    mImgHeight = imgHeight;
    mVersion = formatVersion;
    MyDebugUtils.checkNotNull(mFusionInfo);
  }

  public ArrayList<Pair<String, ArrayList<Float>>> getFusionInfo() { return mFusionInfo; }
  public int getFormatVersion() { return mVersion; }
  public String getParentId() { return mPId; }
  public int getVersion() { return mVersion; }

  /**
   * Builds new pairs instead of mutating them: with src /d, (a.png, p) becomes (/d/a.png, p),
   * sharing the same parameter list. Null or empty data is left unchanged, with a warning.
   */
  public void mapFusionPath(File src) {
    final ArrayList<Pair<String, ArrayList<Float>>> info = new ArrayList<Pair<String, ArrayList<Float>>>();
    if(mFusionInfo == null || mFusionInfo.size() == 0) {
      LogUtil.w("FusionInformation", "fusion_info is empty");
      return;
    }
    for(Pair<String, ArrayList<Float>> f : mFusionInfo) { 
      info.add(new Pair<String, ArrayList<Float>>(src +"/"+ f.first, f.second)); 
    }
    mFusionInfo = info;
  }
  public int getImageWidth() { return mImgWidth; }
  public int getImageHeight() { return mImgHeight; }

  /**
   * Null and empty lists both count as empty, and toString then prints <empty>.
   */
  public boolean isEmpty() {
    return(mFusionInfo == null || mFusionInfo.size() <= 0);
  }

  @Override
  public String toString() {
    return (isEmpty())? "<empty>" : String.format("ver: %d, pid: %s, info: %s, size(%d, %d)", getFormatVersion(), getParentId(),
        Utils.join(",", getFusionInfo()), mImgWidth, mImgHeight);
  }
  
  /**
   * Defaults to format version 4, as FusionInfo.buildInfo does.
   */
  public static FusionInfoV2 buildInfo(ArrayList<Pair<String, ArrayList<Float>>> fusionInfo,
      int imgWidth, int imgHeight, String parentId) {
    return buildInfo(4, fusionInfo, imgWidth, imgHeight, parentId);
  }

  public static FusionInfoV2 buildInfo(int formatVersion, ArrayList<Pair<String, ArrayList<Float>>> fusionInfo,
      int imgWidth, int imgHeight, String parentId) {
    return(new FusionInfoV2(formatVersion, fusionInfo, imgWidth, imgHeight,
        parentId));
  }

}
