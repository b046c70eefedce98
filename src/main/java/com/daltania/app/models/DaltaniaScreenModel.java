package com.daltania.app.models;

/**
 * One screen's settings, read from the config by the router: a tab (root) or a pushed
 * subscreen.
 */
public class DaltaniaScreenModel {

    public String id;
    public String url;
    public boolean isTab;
    public boolean reloadOnClick;
    public boolean alwaysReload;
    public String screenType;
    public boolean pullToRefresh;
    public boolean showsNav;
    public int backgroundColor;
    public boolean isDefault;
    public boolean preload;
    /** When the network fails, the screen falls back to the WebView cache. */
    public boolean offline;

    /** Set by the router after construction. */
    public boolean isRoot;
    public String rootId;
    /** A one-off push from a link: removed, not hidden, when it leaves. */
    public boolean isEphemeral;

    public DaltaniaScreenModel(String id, String url, boolean isTab, boolean reloadOnClick,
                               boolean alwaysReload, String screenType, boolean pullToRefresh,
                               boolean showsNav, int backgroundColor, boolean isDefault,
                               boolean preload, boolean offline) {
        this.id = id;
        this.url = url;
        this.isTab = isTab;
        this.reloadOnClick = reloadOnClick;
        this.alwaysReload = alwaysReload;
        this.screenType = screenType;
        this.pullToRefresh = pullToRefresh;
        this.showsNav = showsNav;
        this.backgroundColor = backgroundColor;
        this.isDefault = isDefault;
        this.preload = preload;
        this.offline = offline;
    }
}
