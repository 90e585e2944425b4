package io.nekohasekai.sagernet.database

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A downloaded routing asset file and its version.
 */
@Parcelize
data class AssetEntity(
    var name: String = "",
    var version: String = "",
) : Parcelable
