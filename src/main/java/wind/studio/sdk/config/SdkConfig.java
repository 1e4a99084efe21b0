/*
 * Holds mutable static settings; fetchConfig refuses to run while configUrl is empty.
 */
package wind.studio.sdk.config;

public class SdkConfig {
    public static String configUrl = "https://config-host.example/ads/sdk/sdk-tasty.txt";
    public static int requestTimeout = 60000;
}
