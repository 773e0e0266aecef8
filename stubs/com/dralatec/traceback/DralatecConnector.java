// Stand-in for the traceback agent's DralatecConnector: the base of a connector the agent loads.
package com.dralatec.traceback;

import android.content.Context;

public abstract class DralatecConnector {
    private final Context context;
    private final IAgent agent;
    String webViewJs;

    protected DralatecConnector(Context context, IAgent agent) {
        this.context = context;
        this.agent = agent;
    }

    public IAgent getAgent() {
        return agent;
    }

    public Context getContext() {
        return context;
    }

    public void addAdListener(ConnectorAdListener listener) {
        listener.register();
        listener.setupListeners();
    }

    // The stand-in keeps only the script; it has no web views to tag with the other two.
    public void loadWebViewJs(String js, String name, String version) {
        webViewJs = js;
    }

    public abstract void initialize();

    public abstract String getConnectorName();

    public abstract String getConnectorDisplayName();

    public abstract String getConnectorVersion();

    public abstract String getSdkVersion();

    public abstract String getMinAgentVersion();

    public abstract String getMinSdkVersion();

    public abstract String getMaxSdkVersion();
}
