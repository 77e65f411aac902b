/*
 * Holds the settings bound from the app.dsh configuration prefix: filesystem locations for the dsh
 * home, workspace, runtime and harness directories and two plugin scripts, the model provider and
 * model, web search and crawl endpoints, and numeric limits for web fetching and process count.
 * Each field starts with a default that configuration can override through its setter. The class
 * only stores values, and the code that reads them decides how they are interpreted.
 */
package com.gardatix.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot binds properties such as app.dsh.runtime-dir or app.dsh.max-processes onto these
 * fields through the setters, and a field with no configured value keeps its default.
 */
@ConfigurationProperties(prefix = "app.dsh")
public class DshProperties {
    /**
     * These path defaults are relative strings, and the code that opens them decides what they are
     * relative to.
     */
    private String home = "../harness/dsh-home";
    /**
     * Evaluated once per instance from the JVM's user.home system property, so the default differs
     * per operating-system account.
     */
    private String workspace = System.getProperty("user.home") + "/Documents/local-buddy/default-workspace";
    private String plugin = "../harness/plugins/local-buddy-stream/index.js";
    private String crawlPlugin = "../harness/plugins/local-buddy-web/index.js";
    private String runtimeDir = "../harness/runtime";
    private String harnessDir = "../harness";
    private String provider = "deepseek-official";
    private String model = "deepseek-v4-flash";
    private String searchBaseUrl = "https://api.deepseek.com/v1/tools";
    /**
     * Empty by default, so a search key has to be supplied through configuration.
     */
    private String searchApiKey = "";
    private boolean codexKeyFallback = true;
    private String crawlUrl = "http://127.0.0.1:11235";
    private int webSearchResults = 8;
    /**
     * Milliseconds, so the default of 60000 is 60 seconds.
     */
    private int webFetchTimeoutMs = 60000;
    private int webFetchMaxChars = 100000;
    /**
     * None of the setters check their input, so zero or negative counts and limits are stored as
     * given.
     */
    private int maxProcesses = 4;

    public String getHome() { return home; }
    public void setHome(String home) { this.home = home; }
    public String getWorkspace() { return workspace; }
    public void setWorkspace(String workspace) { this.workspace = workspace; }
    public String getPlugin() { return plugin; }
    public void setPlugin(String plugin) { this.plugin = plugin; }
    public String getCrawlPlugin() { return crawlPlugin; }
    public void setCrawlPlugin(String crawlPlugin) { this.crawlPlugin = crawlPlugin; }
    public String getRuntimeDir() { return runtimeDir; }
    public void setRuntimeDir(String runtimeDir) { this.runtimeDir = runtimeDir; }
    public String getHarnessDir() { return harnessDir; }
    public void setHarnessDir(String harnessDir) { this.harnessDir = harnessDir; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getSearchBaseUrl() { return searchBaseUrl; }
    public void setSearchBaseUrl(String searchBaseUrl) { this.searchBaseUrl = searchBaseUrl; }
    public String getSearchApiKey() { return searchApiKey; }
    public void setSearchApiKey(String searchApiKey) { this.searchApiKey = searchApiKey; }
    public boolean isCodexKeyFallback() { return codexKeyFallback; }
    public void setCodexKeyFallback(boolean codexKeyFallback) { this.codexKeyFallback = codexKeyFallback; }
    public String getCrawlUrl() { return crawlUrl; }
    public void setCrawlUrl(String crawlUrl) { this.crawlUrl = crawlUrl; }
    public int getWebSearchResults() { return webSearchResults; }
    public void setWebSearchResults(int webSearchResults) { this.webSearchResults = webSearchResults; }
    public int getWebFetchTimeoutMs() { return webFetchTimeoutMs; }
    public void setWebFetchTimeoutMs(int webFetchTimeoutMs) { this.webFetchTimeoutMs = webFetchTimeoutMs; }
    public int getWebFetchMaxChars() { return webFetchMaxChars; }
    public void setWebFetchMaxChars(int webFetchMaxChars) { this.webFetchMaxChars = webFetchMaxChars; }
    public int getMaxProcesses() { return maxProcesses; }
    public void setMaxProcesses(int maxProcesses) { this.maxProcesses = maxProcesses; }
}
