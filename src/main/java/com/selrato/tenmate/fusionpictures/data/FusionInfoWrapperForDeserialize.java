/*
 * Gson target for stored fusion data whose keys are the single letters given by @SerializedName.
 * toFusionInfo turns it into a FusionInfoV2, always as format version 2 with a null parent id.
 */
package com.selrato.tenmate.fusionpictures.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.selrato.common.data.Pair;

import java.util.ArrayList;

public class FusionInfoWrapperForDeserialize {
  // serialized keys of the stored data
  @Expose
  @SerializedName("a")
  private ArrayList<Pair<String, ArrayList<Float>>> fusionInfo;
  @Expose
  @SerializedName("b")
  private int formatVersion;
  @Expose
  @SerializedName("d")
  private int imgWidth;
  @Expose
  @SerializedName("e")
  private int imgHeight;

  public FusionInfoWrapperForDeserialize() {}
  public FusionInfoWrapperForDeserialize(ArrayList<Pair<String, ArrayList<Float>>> fusionInfo,
      int imgWidth, int imgHeight, String parentId) {
    this.fusionInfo = fusionInfo;
    formatVersion = 2;
    this.imgWidth = imgWidth;
    this.imgHeight = imgHeight;
  }

  public FusionInfoV2 toFusionInfo() {
    return FusionInfoV2.buildInfo(2, fusionInfo, imgWidth, imgHeight, null);
  }
}
