/*
 * Keeps twenty string slots, ten integer slots and ten float slots in one key/value map and turns
 * that map into a JSONObject for the tracker. Public setters write straight into the map, and
 * getters read back through TrackerUtils helpers. Tracker.trackUserProfile fills in the
 * package-level setUserId and setUpdateTime just before it calls toJson. The package constructor
 * rebuilds a profile from a JSON string by loading the same map. Every accessor, toJson and
 * toString therefore work on that single shared state.
 */
package games.my.mrgs.tracker;

import static games.my.mrgs.tracker.TrackerUtils.getFloat;
import static games.my.mrgs.tracker.TrackerUtils.getInt;
import static games.my.mrgs.tracker.TrackerUtils.getString;
import static games.my.mrgs.tracker.TrackerUtils.optParam;
import static games.my.mrgs.tracker.TrackerUtils.optParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for getting/sending user's profile
 */
@SuppressWarnings("unused")
@Deprecated
public class MRGSTrackerUserProfile {

  /**
   * Key for the update timestamp. It is written only through setUpdateTime, with the int that
   * Tracker takes from MRGS.timeUnix, and no public getter reads it back.
   */
  private static final String PARAM_PROFILE_UPDATE_TIME = "updateTime";
  /**
   * Key for the user id, which Tracker copies from MRGSUsers before sending. There is no public
   * setter for it, so callers outside the package cannot override it through this class.
   */
  private static final String PARAM_PROFILE_USER_ID = "userId";

  // profile string params
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_1 = "profileString_1";
  /**
   * Each constant value is used verbatim both as the map key and as the JSON field name in toJson.
   * Changing a value changes the emitted JSON; renaming only the constant does not.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_2 = "profileString_2";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_3 = "profileString_3";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_4 = "profileString_4";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_5 = "profileString_5";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_6 = "profileString_6";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_7 = "profileString_7";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_8 = "profileString_8";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_9 = "profileString_9";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_10 = "profileString_10";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_11 = "profileString_11";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_12 = "profileString_12";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_13 = "profileString_13";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_14 = "profileString_14";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_15 = "profileString_15";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_16 = "profileString_16";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_17 = "profileString_17";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_18 = "profileString_18";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_19 = "profileString_19";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_STRING_20 = "profileString_20";

  // profile int params
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_1 = "profileInt_1";
  /**
   * Integer slot keys follow the same pattern as the string slots, numbered 1 to 10.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_2 = "profileInt_2";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_3 = "profileInt_3";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_4 = "profileInt_4";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_5 = "profileInt_5";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_6 = "profileInt_6";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_7 = "profileInt_7";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_8 = "profileInt_8";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_9 = "profileInt_9";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_INT_10 = "profileInt_10";

  // profile float params
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_1 = "profileFloat_1";
  /**
   * Float slot keys, numbered 1 to 10. Their values are the only slot type that can make toJson
   * throw, as noted at toJson.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_2 = "profileFloat_2";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_3 = "profileFloat_3";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_4 = "profileFloat_4";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_5 = "profileFloat_5";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_6 = "profileFloat_6";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_7 = "profileFloat_7";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_8 = "profileFloat_8";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_9 = "profileFloat_9";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String PARAM_PROFILE_FLOAT_10 = "profileFloat_10";

  /**
   * Single backing store for every slot plus the user id and the update time. HashMap keeps no
   * insertion order, so field order in toJson and toString output does not follow the order of
   * setter calls. The map is unsynchronized, and Tracker reads it in toJson on a background
   * thread, so writes made after trackUserProfile returns can race with that read.
   */
  private final Map<String, Object> params = new HashMap<>();

  /**
   * Starts with an empty map, so toJson returns an empty object until a setter is called.
   */
  public MRGSTrackerUserProfile() {

  }

  /**
   * Loads the map from a JSON string through TrackerUtils.optParams, so code in this package can
   * rebuild a profile that the public getters then read.
   */
  MRGSTrackerUserProfile(String json) {
    optParams(params, json);
  }

  /**
   * Getters look the key up through TrackerUtils.getString instead of casting the map value
   * themselves. A slot that was never set has no entry in the map.
   */
  public String getProfileString1() {
    return getString(params, PARAM_PROFILE_STRING_1);
  }
  /**
   * Setters store the argument as given, including null. A null keeps its key in the map, but
   * toJson uses putOpt, which skips null values, so the field disappears from the JSON. Example:
   * setProfileString1("a") followed by setProfileString1(null) emits no profileString_1 field.
   */
  public void setProfileString1(String profileString1) {
    params.put(PARAM_PROFILE_STRING_1, profileString1);
  }

  /**
   * Slots 2 to 20 repeat the slot 1 getter and setter pair, each bound to its own key constant. To
   * add a slot, add a key constant and a matching pair; toJson picks up any key in the map without
   * a field list.
   */
  public String getProfileString2() {
    return getString(params, PARAM_PROFILE_STRING_2);
  }
  public void setProfileString2(String profileString2) {
    params.put(PARAM_PROFILE_STRING_2, profileString2);
  }

  public String getProfileString3() {
    return getString(params, PARAM_PROFILE_STRING_3);
  }
  public void setProfileString3(String profileString3) {
    params.put(PARAM_PROFILE_STRING_3, profileString3);
  }

  public String getProfileString4() {
    return getString(params, PARAM_PROFILE_STRING_4);
  }
  public void setProfileString4(String profileString4) {
    params.put(PARAM_PROFILE_STRING_4, profileString4);
  }

  public String getProfileString5() {
    return getString(params, PARAM_PROFILE_STRING_5);
  }
  public void setProfileString5(String profileString5) {
    params.put(PARAM_PROFILE_STRING_5, profileString5);
  }

  public String getProfileString6() {
    return getString(params, PARAM_PROFILE_STRING_6);
  }
  public void setProfileString6(String profileString6) {
    params.put(PARAM_PROFILE_STRING_6, profileString6);
  }

  public String getProfileString7() {
    return getString(params, PARAM_PROFILE_STRING_7);
  }
  public void setProfileString7(String profileString7) {
    params.put(PARAM_PROFILE_STRING_7, profileString7);
  }

  public String getProfileString8() {
    return getString(params, PARAM_PROFILE_STRING_8);
  }
  public void setProfileString8(String profileString8) {
    params.put(PARAM_PROFILE_STRING_8, profileString8);
  }

  public String getProfileString9() {
    return getString(params, PARAM_PROFILE_STRING_9);
  }
  public void setProfileString9(String profileString9) {
    params.put(PARAM_PROFILE_STRING_9, profileString9);
  }

  public String getProfileString10() {
    return getString(params, PARAM_PROFILE_STRING_10);
  }
  public void setProfileString10(String profileString10) {
    params.put(PARAM_PROFILE_STRING_10, profileString10);
  }

  public String getProfileString11() {
    return getString(params, PARAM_PROFILE_STRING_11);
  }
  public void setProfileString11(String profileString11) {
    params.put(PARAM_PROFILE_STRING_11, profileString11);
  }

  public String getProfileString12() {
    return getString(params, PARAM_PROFILE_STRING_12);
  }
  public void setProfileString12(String profileString12) {
    params.put(PARAM_PROFILE_STRING_12, profileString12);
  }

  public String getProfileString13() {
    return getString(params, PARAM_PROFILE_STRING_13);
  }
  public void setProfileString13(String profileString13) {
    params.put(PARAM_PROFILE_STRING_13, profileString13);
  }

  public String getProfileString14() {
    return getString(params, PARAM_PROFILE_STRING_14);
  }
  public void setProfileString14(String profileString14) {
    params.put(PARAM_PROFILE_STRING_14, profileString14);
  }

  public String getProfileString15() {
    return getString(params, PARAM_PROFILE_STRING_15);
  }
  public void setProfileString15(String profileString15) {
    params.put(PARAM_PROFILE_STRING_15, profileString15);
  }

  public String getProfileString16() {
    return getString(params, PARAM_PROFILE_STRING_16);
  }
  public void setProfileString16(String profileString16) {
    params.put(PARAM_PROFILE_STRING_16, profileString16);
  }

  public String getProfileString17() {
    return getString(params, PARAM_PROFILE_STRING_17);
  }
  public void setProfileString17(String profileString17) {
    params.put(PARAM_PROFILE_STRING_17, profileString17);
  }

  public String getProfileString18() {
    return getString(params, PARAM_PROFILE_STRING_18);
  }
  public void setProfileString18(String profileString18) {
    params.put(PARAM_PROFILE_STRING_18, profileString18);
  }

  public String getProfileString19() {
    return getString(params, PARAM_PROFILE_STRING_19);
  }
  public void setProfileString19(String profileString19) {
    params.put(PARAM_PROFILE_STRING_19, profileString19);
  }

  /**
   * Slot 20 is the last string slot. No array or bounds check sits behind the numbering, so these
   * methods alone fix the count.
   */
  public String getProfileString20() {
    return getString(params, PARAM_PROFILE_STRING_20);
  }
  public void setProfileString20(String profileString20) {
    params.put(PARAM_PROFILE_STRING_20, profileString20);
  }



  /**
   * Integer getters go through TrackerUtils.getInt and return a boxed Integer. If that comes back
   * null, unboxing it into an int at the call site throws NullPointerException.
   */
  public Integer getProfileInt1() {
    return getInt(params, PARAM_PROFILE_INT_1);
  }
  /**
   * Integer setters accept null like the string setters. The field then drops out of toJson output
   * while its key stays in the map.
   */
  public void setProfileInt1(Integer profileInt1) {
    params.put(PARAM_PROFILE_INT_1, profileInt1);
  }

  public Integer getProfileInt2() {
    return getInt(params, PARAM_PROFILE_INT_2);
  }
  public void setProfileInt2(Integer profileInt2) {
    params.put(PARAM_PROFILE_INT_2, profileInt2);
  }

  public Integer getProfileInt3() {
    return getInt(params, PARAM_PROFILE_INT_3);
  }
  public void setProfileInt3(Integer profileInt3) {
    params.put(PARAM_PROFILE_INT_3, profileInt3);
  }

  public Integer getProfileInt4() {
    return getInt(params, PARAM_PROFILE_INT_4);
  }
  public void setProfileInt4(Integer profileInt4) {
    params.put(PARAM_PROFILE_INT_4, profileInt4);
  }

  public Integer getProfileInt5() {
    return getInt(params, PARAM_PROFILE_INT_5);
  }
  public void setProfileInt5(Integer profileInt5) {
    params.put(PARAM_PROFILE_INT_5, profileInt5);
  }

  public Integer getProfileInt6() {
    return getInt(params, PARAM_PROFILE_INT_6);
  }
  public void setProfileInt6(Integer profileInt6) {
    params.put(PARAM_PROFILE_INT_6, profileInt6);
  }

  public Integer getProfileInt7() {
    return getInt(params, PARAM_PROFILE_INT_7);
  }
  public void setProfileInt7(Integer profileInt7) {
    params.put(PARAM_PROFILE_INT_7, profileInt7);
  }

  public Integer getProfileInt8() {
    return getInt(params, PARAM_PROFILE_INT_8);
  }
  public void setProfileInt8(Integer profileInt8) {
    params.put(PARAM_PROFILE_INT_8, profileInt8);
  }

  public Integer getProfileInt9() {
    return getInt(params, PARAM_PROFILE_INT_9);
  }
  public void setProfileInt9(Integer profileInt9) {
    params.put(PARAM_PROFILE_INT_9, profileInt9);
  }

  public Integer getProfileInt10() {
    return getInt(params, PARAM_PROFILE_INT_10);
  }
  public void setProfileInt10(Integer profileInt10) {
    params.put(PARAM_PROFILE_INT_10, profileInt10);
  }

  /**
   * Float getters delegate to TrackerUtils.getFloat and return a boxed Float, with the same
   * unboxing caution as the integer getters.
   */
  public Float getProfileFloat1() {
    return getFloat(params, PARAM_PROFILE_FLOAT_1);
  }
  /**
   * A NaN or infinite Float is stored here without complaint. The failure appears only later, when
   * toJson puts it into the JSONObject, which rejects non-finite numbers with a JSONException.
   */
  public void setProfileFloat1(Float profileFloat1) {
    params.put(PARAM_PROFILE_FLOAT_1, profileFloat1);
  }

  public Float getProfileFloat2() {
    return getFloat(params, PARAM_PROFILE_FLOAT_2);
  }
  public void setProfileFloat2(Float profileFloat2) {
    params.put(PARAM_PROFILE_FLOAT_2, profileFloat2);
  }

  public Float getProfileFloat3() {
    return getFloat(params, PARAM_PROFILE_FLOAT_3);
  }
  public void setProfileFloat3(Float profileFloat3) {
    params.put(PARAM_PROFILE_FLOAT_3, profileFloat3);
  }

  public Float getProfileFloat4() {
    return getFloat(params, PARAM_PROFILE_FLOAT_4);
  }
  public void setProfileFloat4(Float profileFloat4) {
    params.put(PARAM_PROFILE_FLOAT_4, profileFloat4);
  }

  public Float getProfileFloat5() {
    return getFloat(params, PARAM_PROFILE_FLOAT_5);
  }
  public void setProfileFloat5(Float profileFloat5) {
    params.put(PARAM_PROFILE_FLOAT_5, profileFloat5);
  }

  public Float getProfileFloat6() {
    return getFloat(params, PARAM_PROFILE_FLOAT_6);
  }
  public void setProfileFloat6(Float profileFloat6) {
    params.put(PARAM_PROFILE_FLOAT_6, profileFloat6);
  }

  public Float getProfileFloat7() {
    return getFloat(params, PARAM_PROFILE_FLOAT_7);
  }
  public void setProfileFloat7(Float profileFloat7) {
    params.put(PARAM_PROFILE_FLOAT_7, profileFloat7);
  }

  public Float getProfileFloat8() {
    return getFloat(params, PARAM_PROFILE_FLOAT_8);
  }
  public void setProfileFloat8(Float profileFloat8) {
    params.put(PARAM_PROFILE_FLOAT_8, profileFloat8);
  }

  public Float getProfileFloat9() {
    return getFloat(params, PARAM_PROFILE_FLOAT_9);
  }
  public void setProfileFloat9(Float profileFloat9) {
    params.put(PARAM_PROFILE_FLOAT_9, profileFloat9);
  }

  public Float getProfileFloat10() {
    return getFloat(params, PARAM_PROFILE_FLOAT_10);
  }
  public void setProfileFloat10(Float profileFloat10) {
    params.put(PARAM_PROFILE_FLOAT_10, profileFloat10);
  }


  /*package*/ void setUserId(String userId) {
    // Goes through TrackerUtils.optParam, unlike the public setters, which call put directly.
    // Tracker calls it only after checking that the id is non-empty.
    optParam(params, PARAM_PROFILE_USER_ID, userId);
  }

  /*package*/ void setUpdateTime(int timeUnix) {
    // Takes a primitive int, so the value is never null. Tracker sets it on the calling thread,
    // before the background send.
    optParam(params, PARAM_PROFILE_UPDATE_TIME, timeUnix);
  }

  /**
   * Builds a new JSONObject on each call, so later changes to the profile map do not alter an
   * object already returned.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    for (Map.Entry<String, Object> p: params.entrySet()) {
      // putOpt skips entries whose value is null and throws JSONException for a non-finite number.
      // A single bad float therefore aborts the whole conversion instead of skipping that field.
      obj.putOpt(p.getKey(), p.getValue());
    }
    return obj;
  }

  @Override
  public String toString() {
    try {
      // toString(2) pretty-prints with two-space indentation, placed directly after the class name
      // with no separator.
      return "MRGSTrackerUserProfile" + toJson().toString(2);
    } catch (JSONException e) {
      // Reached when toJson throws, for example when a profileFloat slot holds NaN. The log then
      // shows an empty object instead of the stored values.
      return "MRGSTrackerUserProfile{}";
    }
  }

}
