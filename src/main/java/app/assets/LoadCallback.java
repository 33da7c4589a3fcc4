/*
 * Receives loader events and is told when an asset cannot be opened uncompressed.
 */
package app.assets;

public interface LoadCallback {

    void onEvent(int eventType, Object data);

    void onCompressedAsset();

}
