package wind.studio.sdk.config;

public class SdkConfig {
    public static String configUrl = "http://config-host.example/ads/sdk/sdk-tasty.txt";
    public static int requestTimeout = 60000;
}
