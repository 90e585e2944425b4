/*
 * Supplies static helpers that rebuild RuleEntity and AssetEntity objects from a Parcel by
 * delegating to each class's CREATOR.
 */
package io.nekohasekai.sagernet.database;

import android.os.Parcel;

public class ParcelizeBridge {

    public static RuleEntity createRule(Parcel p) {
        return RuleEntity.CREATOR.createFromParcel(p);
    }

    public static AssetEntity createAsset(Parcel p) {
        return AssetEntity.CREATOR.createFromParcel(p);
    }

}
