package jp.co.obnedor.t2map.plugin;

/**
 * プラグイン用のマーカーとなるインターフェース
 */
public interface Plugin {
}
