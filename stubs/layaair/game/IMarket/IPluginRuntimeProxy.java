// Stand-in for the LayaAir runtime (not served by any registry): what the app hands the engine.
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {
}
