/*
 * Persists agreement-signing state in one LocalStorage profile: device and per-user sync flags,
 * per-user presign flags, the agree type, the guardian verification state, the user region, the
 * CMP agree and disagree item lists, and the agreed policy lists. The item lists are stored as
 * comma-joined strings and split again on read. The policy lists are stored as JSON arrays through
 * a shared save/load pair. Per-user values live under a key built from a fixed base plus the
 * userId. The has* methods test whether a key exists, so callers can tell "never written" apart
 * from a stored false or empty value.
 */
package com.garbelix.sdk.misc;

import android.text.TextUtils;

import com.garbelix.sdk.agreementsigning.GPCAgreementSigningImpl;
import com.garbelix.sdk.agreementsigning.bean.GPCAgreement;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementSigningStateRecord {
    public final static String LOG_TAG = "AgreementSigningStateRecord";

    public final static String KEY_DEVICE_SYNC_STATE = "gpc.sdk.agreementsigning.operation.sync.device.state";
    public final static String KEY_CMP_AGREE_ITEMS = "gpc.sdk.agreementsigning.cmp.agree.items";
    public final static String KEY_CMP_DISAGREE_ITEMS = "gpc.sdk.agreementsigning.cmp.disagree.items";
    /**
     * Used with the userId appended directly, e.g. userId "42" gives "...sync.user.state_42";
     * setUserSynced, isUserSynced and hasUserSyncState all build the key this way.
     */
    public final static String KEY_USER_SYNC_STATE_PREFIX = "gpc.sdk.agreementsigning.operation.sync.user.state_";
    public final static String KEY_GUARDIAN_VERIFICATION_STATE = "gpc.sdk.agreementsigning.agree.guardian.verification.state";
    /**
     * Also the base for per-user policy keys, which add "_" plus the userId (unlike the *_PREFIX
     * keys, which already end in "_"), e.g. userId "42" gives "...agree.policies.state_42".
     */
    public final static String KEY_AGREE_POLICIES_STATE = "gpc.sdk.agreementsigning.agree.policies.state";

    public final static String KEY_AGREE_TYPE = "gpc.sdk.agreementsigning.agree.type";
    public final static String KEY_IS_PRESIGNED_PREFIX = "gpc.sdk.agreementsigning.is.presigned_";
    public final static String KEY_USER_REGION = "gpc.sdk.agreementsigning.agree.user.region";

    /**
     * Shared by every accessor; the constructor opens the profile named by
     * GPCAgreementSigningImpl.SIGNING_STATUS_PROFILE, using the context held by ModulesManager.
     */
    public LocalStorage storage;


    public AgreementSigningStateRecord(){
        storage = new LocalStorage(ModulesManager.getContext(), GPCAgreementSigningImpl.SIGNING_STATUS_PROFILE);
    }

    public void setDeviceSyncState(boolean isSyncState){
        storage.writeBoolean(KEY_DEVICE_SYNC_STATE, isSyncState);
    }

    public void setAgreeType(int type){
        storage.writeInt(KEY_AGREE_TYPE, type);
    }

    public int getAgreeType(){
        return storage.readInt(KEY_AGREE_TYPE);
    }


    /**
     * A missing or empty value yields a new empty list; otherwise the string is split on ",", so
     * "a,,b" gives [a, "", b], and an item that itself held a comma comes back as two items.
     */
    public List<String> getCmpAgreeItems(){
        List<String> result = new ArrayList<>();
        String str = storage.readString(KEY_CMP_AGREE_ITEMS);
        if(!TextUtils.isEmpty(str)){
            String[] strings = str.split(",");
            result = new ArrayList<>(Arrays.asList(strings));
        }
        return result;
    }

    public List<String> getCmpDisagreeItems(){
        List<String> result = new ArrayList<>();
        String str = storage.readString(KEY_CMP_DISAGREE_ITEMS);
        if(!TextUtils.isEmpty(str)){
            String[] strings = str.split(",");
            result = new ArrayList<>(Arrays.asList(strings));
        }
        return result;
    }

    public void setUserRegion(String userRegion){
        LogUtils.i(LOG_TAG, "setUserRegion: "+userRegion);
        storage.writeString(KEY_USER_REGION, userRegion);
    }

    /**
     * The setters write "" for a null or empty list instead of removing the key, so this stays
     * true after clearing while getCmpAgreeItems returns an empty list.
     */
    public boolean hasCmpAgreeItems(){
        return storage.keyExists(KEY_CMP_AGREE_ITEMS);
    }

    public boolean hasCmpDisagreeItems(){
        return storage.keyExists(KEY_CMP_DISAGREE_ITEMS);
    }

    public boolean hasDeviceSyncState(){
        return storage.keyExists(KEY_DEVICE_SYNC_STATE);
    }

    /**
     * Pair with hasDeviceSyncState to tell an unwritten flag from a stored false, since
     * readBoolean returns LocalStorage's default for an absent key.
     */
    public boolean isDeviceSynced(){
        return storage.readBoolean(KEY_DEVICE_SYNC_STATE);
    }


    public int getGuardianVerificationState(){
        return storage.readInt(KEY_GUARDIAN_VERIFICATION_STATE);
    }

    public List<GPCAgreement> getAgreePolicies(){
        return loadAgreePolicies(KEY_AGREE_POLICIES_STATE);
    }

    /**
     * Parses the stored JSON array and skips entries for which createFromJson returns null. Any
     * exception, such as malformed JSON or a non-object element, is logged, and the list is
     * returned holding the entries already parsed before the failure.
     */
    public final List<GPCAgreement> loadAgreePolicies(String KEY){
        String str = storage.readString(KEY);
        LogUtils.i(LOG_TAG, "getAgreePoliciesState:"+str);
        List<GPCAgreement> agreePolicies = new ArrayList<>();
        if(!TextUtils.isEmpty(str)){
            try{
                JSONArray jsonArray = new JSONArray(str);
                if(jsonArray.length()>0){
                    for(int i=0; i<jsonArray.length(); i++){
                        GPCAgreement gpcAgreement = GPCAgreement.createFromJson(jsonArray.getJSONObject(i));
                        if(gpcAgreement!=null){
                            agreePolicies.add(gpcAgreement);
                        }
                    }
                }
            }catch(Exception e){
                LogUtils.e(LOG_TAG, "getAgreePoliciesState", e);
            }
        }
        return agreePolicies;
    }

    /**
     * Null and empty both store "", so the key exists afterwards and hasCmpDisagreeItems reports
     * true.
     */
    public void setCmpDisagreeItems(List<String> cmpDisagreeItems){
        if(cmpDisagreeItems!=null && cmpDisagreeItems.size()>0){
            storage.writeString(KEY_CMP_DISAGREE_ITEMS, TextUtils.join(",", cmpDisagreeItems));
        }else{
            storage.writeString(KEY_CMP_DISAGREE_ITEMS, "");
        }
    }

    public void setGuardianVerificationState(int guardianVerificationState){
        storage.writeInt(KEY_GUARDIAN_VERIFICATION_STATE, guardianVerificationState);
    }

    public String getUserRegion(){
        String str = storage.readString(KEY_USER_REGION);
        LogUtils.i(LOG_TAG, "getUserRegion: "+str);
        return str;
    }

    public void setAgreePolicies(List<GPCAgreement> agreePoliciesState){
        saveAgreePolicies(KEY_AGREE_POLICIES_STATE, agreePoliciesState);
    }

    /**
     * The key must match the one getUserAgreePolicies builds, or the saved list will not be found.
     */
    public void setUserAgreePolicies(String userId, List<GPCAgreement> agreeItemsState){
        String KEY = KEY_AGREE_POLICIES_STATE + "_" + userId;
        saveAgreePolicies(KEY, agreeItemsState);
    }

    /**
     * Only id, version and innerVersion are written for each policy, so loadAgreePolicies rebuilds
     * objects from those three fields alone. A null or empty list stores "[]", which loads as an
     * empty list. If building the array throws, the exception is logged and nothing is written.
     */
    public final void saveAgreePolicies(String KEY, List<GPCAgreement> agreePoliciesState){
        JSONArray jsonArray = new JSONArray();
        try{
            if(agreePoliciesState!=null && agreePoliciesState.size()>0){
                for(GPCAgreement agreePolicy : agreePoliciesState){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", agreePolicy.getId());
                    jsonObject.put("version", agreePolicy.getVersion());
                    jsonObject.put("innerVersion", agreePolicy.getInnerVersion());
                    jsonArray.put(jsonObject);
                }
            }
            String str = jsonArray.toString();
            LogUtils.i(LOG_TAG, "setAgreePoliciesState:"+str);
            storage.writeString(KEY, str);
        }catch (Exception e){
            LogUtils.e(LOG_TAG, "setAgreePoliciesState", e);
        }
    }

    public void setCmpAgreeItems(List<String> cmpAgreeItems){
        if(cmpAgreeItems != null && cmpAgreeItems.size()>0){
            storage.writeString(KEY_CMP_AGREE_ITEMS, TextUtils.join(",", cmpAgreeItems));
        }else{
            storage.writeString(KEY_CMP_AGREE_ITEMS, "");
        }
    }

    /**
     * Stored under KEY_IS_PRESIGNED_PREFIX plus the userId, so each user has a separate flag.
     */
    public void setPresigned(String userId, boolean isPresigned){
        storage.writeBoolean(KEY_IS_PRESIGNED_PREFIX+userId, isPresigned);
    }

    public boolean isPresigned(String userId){
        return storage.readBoolean(KEY_IS_PRESIGNED_PREFIX+userId);
    }

    public void setUserSynced(String userId, boolean isSynced){
        storage.writeBoolean(KEY_USER_SYNC_STATE_PREFIX+userId, isSynced);
    }

    public boolean isUserSynced(String userId){
        return storage.readBoolean(KEY_USER_SYNC_STATE_PREFIX+userId);
    }

    public List<GPCAgreement> getUserAgreePolicies(String userId){
        String KEY = KEY_AGREE_POLICIES_STATE + "_" + userId;
        return loadAgreePolicies(KEY);
    }

    public boolean hasUserSyncState(String userId){
        return storage.keyExists(KEY_USER_SYNC_STATE_PREFIX+userId);
    }
}
