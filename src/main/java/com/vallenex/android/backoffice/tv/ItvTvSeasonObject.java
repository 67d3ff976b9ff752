package com.vallenex.android.backoffice.tv;

/**
 * Details of the season a schedule entry belongs to, held by ItvTvAssetObject's
 * setSeasonDetails. Nothing reads them yet.
 */
public class ItvTvSeasonObject {
}
