package jp.co.obnedor.t2map.data.property;

/**
 * .gtm データセットの表示プロパティ (filled from its hgis:time block). Behaves as PropertiesTms.
 */
public class PropertiesGts extends PropertiesTms {
}
