/*
 * Generates JavaScript source strings that a WebView evaluates to connect a loaded page to the
 * native side, and injects two fixed bundles of them. Each builder returns a standalone script,
 * and the scripts report to native by posting JSON strings with a type field through
 * window.DaltaniaNativeBridge, with window.DaltaniaMasterBridge or window.webkit handlers as
 * alternatives in some of them. coreSlaveJS creates window.Daltania, and several other scripts add
 * members such as authOverlay and prefetch to it. linkInterceptJS reads window.Daltania.prefetch
 * at click time, and prefetchOnVisibleJS defines that object. The inject methods join the chosen
 * scripts into one string and evaluate it on the main thread.
 */
package com.daltania.app.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaBridgeController;

import java.io.UnsupportedEncodingException;

/**
 * The class has only static builders and injectors and keeps no state of its own, so each call
 * builds its script string again from its arguments and from DaltaniaAppController.isPreviewMode.
 */
public class DaltaniaSlaveJSService {

    // Forces <meta name="viewport"> to a fixed, non-zoomable value (creating it if missing,
    // dropping duplicates) and re-applies it on DOMContentLoaded and whenever a MutationObserver
    // on <head> sees the viewport meta change or get added.
    public static String viewportLockJS() {
        // lock keeps the first viewport meta, rewrites its content only when it differs, and
        // removes every later one. The observer therefore settles after one round. When lock
        // appends or rewrites the meta, the resulting mutation calls again(), lock then finds the
        // content already equal, and no further mutation follows. When <head> is missing, lock
        // falls back to documentElement, and watching waits for DOMContentLoaded. Errors from lock
        // inside the listeners are swallowed, so a failing page never sees an exception from this
        // script.
        return "(function(){" +
                "  var CONTENT='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no';" +
                "  function lock(){" +
                "    var head=document.head||document.documentElement; if(!head) return;" +
                "    var metas=document.querySelectorAll('meta[name=\"viewport\"]');" +
                "    if(metas.length===0){" +
                "      var m=document.createElement('meta'); m.name='viewport'; m.content=CONTENT; head.appendChild(m); return;" +
                "    }" +
                "    if(metas[0].getAttribute('content')!==CONTENT) metas[0].setAttribute('content',CONTENT);" +
                "    for(var i=1;i<metas.length;i++){ metas[i].parentNode&&metas[i].parentNode.removeChild(metas[i]); }" +
                "  }" +
                "  lock();" +
                "  var again=function(){ try{ lock(); }catch(_){} };" +
                "  document.addEventListener('DOMContentLoaded', again);" +
                "  try {" +
                "    var mo=new MutationObserver(function(muts){" +
                "      for(var i=0;i<muts.length;i++){" +
                "        var m=muts[i];" +
                "        if(m.type==='attributes'&&m.target&&m.target.tagName==='META'&&m.target.getAttribute('name')==='viewport'){ again(); return; }" +
                "        if(m.type==='childList'){" +
                "          for(var j=0;j<m.addedNodes.length;j++){" +
                "            var n=m.addedNodes[j];" +
                "            if(n&&n.tagName==='META'&&n.getAttribute&&n.getAttribute('name')==='viewport'){ again(); return; }" +
                "          }" +
                "        }" +
                "      }" +
                "    });" +
                "    var watch=function(){ if(document.head) mo.observe(document.head,{childList:true,subtree:true,attributes:true,attributeFilter:['content','name']}); };" +
                "    if(document.head) watch(); else document.addEventListener('DOMContentLoaded', watch);" +
                "  } catch(_) {}" +
                "})();";
    }

    // Injects a single <style id="daltania-native-css"> holding the status-bar height variable
    // plus the app CSS. The CSS is shipped as base64 and decoded in JS via atob + TextDecoder,
    // so arbitrary UTF-8 content survives the trip into the page intact.
    // window.__daltaniaOnReady defers the insertion until <head> or <body> exists.
    public static String appCssJS(int statusBarHeight, String cssText) {
        // A null cssText is treated as empty. The blob is then empty, atob('') yields an empty
        // string, and the injected style holds only the status-bar variable rule.
        final String css = cssText != null ? cssText : "";
        // Built straight from the int, so it needs no base64 trip. For example, 24 gives
        // ":root{--daltania-status-bar-height:24px}" followed by a newline.
        String fullCss = ":root{--daltania-status-bar-height:" + statusBarHeight + "px}\n";
        // The result is pasted into the script as a JS expression, so the line feed at the end of
        // fullCss has to become the two characters backslash and n. A raw line feed would split
        // the single-quoted literal across lines and break the script.
        String fullCssEscaped = jsStringLiteral(fullCss);
        // The app CSS takes the base64 route because its content is arbitrary, while fullCss is
        // built only from an int and fixed text.
        String blob;
        // NO_WRAP keeps the encoded text on one line, which the single-quoted atob('...') literal
        // needs. The base64 alphabet has no quote or backslash, so the blob needs no escaping. The
        // catch only satisfies the checked exception. If it ran, the blob would be empty and only
        // the variable rule would be injected.
        try { blob = Base64.encodeToString(css.getBytes("UTF-8"), Base64.NO_WRAP); }
        catch (UnsupportedEncodingException e) { blob = ""; }
        // atob returns one char per byte, so copying charCodeAt into a Uint8Array and running
        // TextDecoder rebuilds the UTF-8 text. For example, 'é' travels as bytes C3 A9, which atob
        // yields as two chars that decode back to one. __daltaniaOnReady is defined once per page
        // and reused. It polls up to 600 times: about 10 s at 60 frames per second, or 600 × 16 ms
        // = 9.6 s with setTimeout. Then it gives up silently, and no style is added. An existing
        // style element is rewritten only when its text differs, so a repeat injection with the
        // same CSS leaves the DOM alone. The inline custom property set on <html> outranks the
        // :root rule.
        return   "(function(){"
             +   "  if (!window.__daltaniaOnReady) {"
             +   "    window.__daltaniaOnReady = function(fn){"
             +   "      if (document.documentElement && (document.head || document.body)) { try { fn(); } catch(_){} return; }"
             +   "      var tries = 0;"
             +   "      (function tick(){"
             +   "        if (document.documentElement && (document.head || document.body)) { try { fn(); } catch(_){} return; }"
             +   "        if (++tries > 600) return;"
             +   "        if (typeof requestAnimationFrame === 'function') requestAnimationFrame(tick);"
             +   "        else setTimeout(tick, 16);"
             +   "      })();"
             +   "    };"
             +   "  }"
             +   "  var bin=atob('" + blob + "');"
             +   "  var u8=new Uint8Array(bin.length);"
             +   "  for(var i=0;i<bin.length;i++) u8[i]=bin.charCodeAt(i);"
             +   "  var css=new TextDecoder('utf-8').decode(u8);"
             +   "  var fullCss=" + fullCssEscaped + "+css;"
             +   "  window.__daltaniaOnReady(function(){"
             +   "    var s=document.getElementById('daltania-native-css');"
             +   "    if(s){"
             +   "      if(s.textContent!==fullCss) s.textContent=fullCss;"
             +   "    }else{"
             +   "      s=document.createElement('style');"
             +   "      s.id='daltania-native-css';"
             +   "      s.textContent=fullCss;"
             +   "      (document.head||document.documentElement).appendChild(s);"
             +   "    }"
             +   "    document.documentElement.style.setProperty('--daltania-status-bar-height','" + statusBarHeight + "px');"
             +   "  });"
             +   "})();";
    }

    /**
     * Builds a single-quoted JS string literal. Only three characters are rewritten: backslash,
     * single quote and line feed. Its one caller passes text built from an int and fixed
     * characters.
     */
    private static String jsStringLiteral(String value) {
        // Backslashes are doubled before quotes are escaped. Done the other way round, the
        // backslash added before a quote would itself be doubled and the quote left bare. For
        // example, a'b\ becomes 'a\'b\\'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
    }

    /**
     * appId is passed through DaltaniaBridgeController.escapeJS before it lands between single
     * quotes. isPreviewMode is read when the string is built, so a later change reaches the page
     * only through another injection.
     */
    public static String coreSlaveJS(String appId) {
        // The Capacitor shim is installed only when no window.Capacitor exists, so a real one is
        // kept. Each plugin method call stores resolve and reject in window._capRequests under a
        // new callbackId and posts a JSON 'message'. fromNative settles the entry with that
        // callbackId and deletes it, so each reply is used once, and unknown or repeated ids are
        // ignored. Without DaltaniaNativeBridge the call rejects with 'nativeBridge missing'. The
        // androidBridge and webkit shims forward the raw message to DaltaniaNativeBridge and are
        // created only when those names are free. A biometric call never rejects: without the
        // bridge it resolves {success:false, reason:'no_native'}, and otherwise it settles only
        // through its __bioResolvers entry.
        return "window.Daltania = window.Daltania || {}; " +
               "window.Daltania.appId = '" + DaltaniaBridgeController.escapeJS(appId) + "';\n" +
               "window.Daltania.isPreviewMode = " + (DaltaniaAppController.isPreviewMode ? "true" : "false") + ";\n" +
               "if (!window.Capacitor) {\n" +
               "    window.Capacitor = {\n" +
               "        isNative: true, Plugins: {},\n" +
               "        getPlatform: function() { return 'android'; },\n" +
               "        isNativePlatform: function() { return true; },\n" +
               "        registerPlugin: function(pluginName) {\n" +
               "            if (!this.Plugins[pluginName]) {\n" +
               "                this.Plugins[pluginName] = new Proxy({}, {\n" +
               "                    get: function(target, methodName) {\n" +
               "                        return function(options) {\n" +
               "                            return new Promise(function(resolve, reject) {\n" +
               "                                var id = 'req_' + Date.now() + '_' + (window._capSeq = (window._capSeq || 0) + 1);\n" +
               "                                window._capRequests[id] = { resolve: resolve, reject: reject };\n" +
               "                                if (window.DaltaniaNativeBridge) {\n" +
               "                                    window.DaltaniaNativeBridge.postMessage(JSON.stringify(\n" +
               "                                        { type: 'message', callbackId: id, pluginId: pluginName, methodName: methodName, options: options || {} }\n" +
               "                                    ));\n" +
               "                                } else { reject(new Error('nativeBridge missing')); }\n" +
               "                            });\n" +
               "                        };\n" +
               "                    }\n" +
               "                });\n" +
               "            }\n" +
               "            return this.Plugins[pluginName];\n" +
               "        },\n" +
               "        fromNative: function(res) {\n" +
               "            if (res && res.callbackId && window._capRequests[res.callbackId]) {\n" +
               "                if (res.error) { window._capRequests[res.callbackId].reject(res.error); }\n" +
               "                else { window._capRequests[res.callbackId].resolve(res.data); }\n" +
               "                delete window._capRequests[res.callbackId];\n" +
               "            }\n" +
               "        }\n" +
               "    };\n" +
               "    window._capRequests = {};\n" +
               "}\n" +
               "if (!window.androidBridge && window.DaltaniaNativeBridge) {\n" +
               "    window.androidBridge = { postMessage: function(msg) { window.DaltaniaNativeBridge.postMessage(msg); } };\n" +
               "}\n" +
               "if (!window.webkit && window.DaltaniaNativeBridge) {\n" +
               "    window.webkit = { messageHandlers: { DaltaniaNativeBridge: { postMessage: function(msg) { window.DaltaniaNativeBridge.postMessage(msg); } } } };\n" +
               "}\n" +
               // Biometric bridge: provides window.Daltania.biometric.{enable,disable,status,signIn,
               // offerIfNeeded,forgetLocal}, each resolved through window.Daltania.__bioResolvers.
               "window.Daltania.__bioResolvers = window.Daltania.__bioResolvers || {};\n" +
               "window.Daltania.biometric = window.Daltania.biometric || {\n" +
               "    _post: function(type) {\n" +
               "        return new Promise(function(resolve) {\n" +
               "            var id = 'bio_' + Date.now() + '_' + Math.random().toString(36).slice(2, 9);\n" +
               "            window.Daltania.__bioResolvers[id] = resolve;\n" +
               "            if (window.DaltaniaNativeBridge && typeof window.DaltaniaNativeBridge.postMessage === 'function') {\n" +
               "                window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: type, callbackId: id }));\n" +
               "            } else {\n" +
               "                resolve({ success: false, reason: 'no_native' });\n" +
               "            }\n" +
               "        });\n" +
               "    },\n" +
               "    enable:  function() { return this._post('biometric_enable'); },\n" +
               "    disable: function() { return this._post('biometric_disable'); },\n" +
               "    status:  function() { return this._post('biometric_status'); },\n" +
               "    signIn:  function() { return this._post('biometric_sign_in'); },\n" +
               "    offerIfNeeded: function() { return this._post('biometric_offer'); },\n" +
               "    forgetLocal:   function() { return this._post('biometric_forget_local'); }\n" +
               "};\n";
    }

    /**
     * 'daltania_page_painted' is posted at most once per page, guarded by didReportPaint. First
     * contentful paint, load plus 500 ms and DOMContentLoaded plus 1500 ms race, and whichever
     * reaches a frame first wins. buffered:true delivers a paint that happened before the observer
     * existed. If this runs after load has already fired, only the paint observer can report. The
     * window flag keeps a second injection from adding more listeners.
     */
    public static String pagePaintedJS() {
        // sendPaintedEvent sets didReportPaint before it checks for the bridge. If the first
        // trigger finds no DaltaniaNativeBridge, or postMessage throws, nothing is sent, and the
        // later triggers do not retry. The paint observer disconnects at the first
        // first-contentful-paint entry, so it schedules at most one frame. The two timers stay
        // registered and simply hit the guard. Because didReportPaint lives inside the closure and
        // the window flag blocks a second wiring, a page gets one reporter no matter how often
        // this runs.
        return "(function(){" +
               "  if (window.__daltaniaPagePaintedWired) return;" +
               "  window.__daltaniaPagePaintedWired = true;" +
               "  var didReportPaint = false;" +
               "  function sendPaintedEvent() {" +
               "    if (didReportPaint) return;" +
               "    didReportPaint = true;" +
               "    if (window.DaltaniaNativeBridge && typeof window.DaltaniaNativeBridge.postMessage === 'function') {" +
               "      try { window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'daltania_page_painted' })); } catch (e) {}" +
               "    }" +
               "  }" +
               "  if (typeof PerformanceObserver === 'function') {" +
               "    try {" +
               "      var po = new PerformanceObserver(function(list){" +
               "        var entries = list.getEntries();" +
               "        for (var i = 0; i < entries.length; i++) {" +
               "          if (entries[i].name === 'first-contentful-paint') {" +
               "            try { po.disconnect(); } catch(_){ }" +
               "            requestAnimationFrame(sendPaintedEvent);" +
               "            return;" +
               "          }" +
               "        }" +
               "      });" +
               "      po.observe({ type: 'paint', buffered: true });" +
               "    } catch (e) {}" +
               "  }" +
               "  window.addEventListener('load', function(){ setTimeout(function(){ requestAnimationFrame(sendPaintedEvent); }, 500); });" +
               "  window.addEventListener('DOMContentLoaded', function(){ setTimeout(function(){ requestAnimationFrame(sendPaintedEvent); }, 1500); });" +
               "})();";
    }

    /**
     * Bridges are tried in a fixed order and only the first one found is used: the iOS slave
     * handler, the iOS master handler, the Android slave bridge, the Android master bridge. Slave
     * bridges get {type:'auth_overlay_show'} or {type:'auth_overlay_hide'}. The iOS master gets
     * {method:...}, and the Android master gets a direct method call. Any action other than 'show'
     * means hide on the master paths. In a page that already ran coreSlaveJS, the window.webkit
     * shim defined there matches the first branch and forwards to DaltaniaNativeBridge. An existing
     * window.Daltania.authOverlay stops the object from being redefined.
     */
    public static String authOverlayJS() {
        // _post receives only 'show' or 'hide' from the two methods it exposes, so the slave
        // message type is always auth_overlay_show or auth_overlay_hide. Each branch returns after
        // posting. If a post throws, the shared catch swallows it and the later bridges are not
        // tried. With none of the four bridges present, show and hide do nothing and report no
        // error.
        return "(function(){\n" +
               "  window.Daltania = window.Daltania || {};\n" +
               "  if (window.Daltania.authOverlay) return;\n" +
               "  function _post(action){\n" +
               "    var slaveMsg     = JSON.stringify({ type: 'auth_overlay_' + action });\n" +
               "    var masterIosMsg = JSON.stringify({ method: action === 'show' ? 'authOverlayShow' : 'authOverlayHide' });\n" +
               "    var masterFn     = action === 'show' ? 'authOverlayShow' : 'authOverlayHide';\n" +
               "    try {\n" +
               "      if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.DaltaniaNativeBridge) { window.webkit.messageHandlers.DaltaniaNativeBridge.postMessage(slaveMsg); return; }\n" +
               "      if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.DaltaniaMasterBridge) { window.webkit.messageHandlers.DaltaniaMasterBridge.postMessage(masterIosMsg); return; }\n" +
               "      if (window.DaltaniaNativeBridge && typeof window.DaltaniaNativeBridge.postMessage === 'function') { window.DaltaniaNativeBridge.postMessage(slaveMsg); return; }\n" +
               "      if (window.DaltaniaMasterBridge && typeof window.DaltaniaMasterBridge[masterFn] === 'function') { window.DaltaniaMasterBridge[masterFn](); }\n" +
               "    } catch (e) {}\n" +
               "  }\n" +
               "  window.Daltania.authOverlay = { show: function(){ _post('show'); }, hide: function(){ _post('hide'); } };\n" +
               "})();\n";
    }

    // Reports the body's 'logged-in' state to native, debounced, after each fetch or XHR settles.
    public static String authNudgeJS() {
        // Every settled request restarts a 200 ms timer, so a burst yields one report. For
        // example, responses at 0, 150 and 300 ms give one report near 500 ms. _fire sends the
        // string '1' when the body has class logged-in and '0' otherwise, including before a body
        // exists. The master bridge is preferred when both bridges exist. The fetch wrapper passes
        // the response through and rethrows rejections, so callers see the same results. XHR uses
        // loadend, which fires after success, error, abort or timeout. The window flag keeps fetch
        // and send from being wrapped twice.
        return "(function(){\n" +
               "  if (window.__daltaniaAuthHooked) return;\n" +
               "  window.__daltaniaAuthHooked = true;\n" +
               "  var _t = null;\n" +
               "  function _fire(){\n" +
               "    _t = null;\n" +
               "    try {\n" +
               "      var cur = document.body && document.body.classList.contains('logged-in') ? '1' : '0';\n" +
               "      if (window.DaltaniaMasterBridge && typeof window.DaltaniaMasterBridge.authReport === 'function') {\n" +
               "        window.DaltaniaMasterBridge.authReport(cur);\n" +
               "      } else if (window.DaltaniaNativeBridge && typeof window.DaltaniaNativeBridge.postMessage === 'function') {\n" +
               "        window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'authReport', status: cur }));\n" +
               "      }\n" +
               "    } catch (_) {}\n" +
               "  }\n" +
               "  function _nudge(){\n" +
               "    if (_t) clearTimeout(_t);\n" +
               "    _t = setTimeout(_fire, 200);\n" +
               "  }\n" +
               "  if (typeof window.fetch === 'function') {\n" +
               "    var _f = window.fetch;\n" +
               "    window.fetch = function(){\n" +
               "      return _f.apply(this, arguments).then(function(r){ _nudge(); return r; }, function(e){ _nudge(); throw e; });\n" +
               "    };\n" +
               "  }\n" +
               "  if (window.XMLHttpRequest && window.XMLHttpRequest.prototype) {\n" +
               "    var _s = window.XMLHttpRequest.prototype.send;\n" +
               "    window.XMLHttpRequest.prototype.send = function(){\n" +
               "      try { this.addEventListener('loadend', _nudge); } catch (_) {}\n" +
               "      return _s.apply(this, arguments);\n" +
               "    };\n" +
               "  }\n" +
               "})();\n";
    }

    /**
     * The returned script adds one bubbling click listener on document with no guard flag. A
     * second injection adds a second listener, but that listener sees defaultPrevented on every
     * click the first one took and returns. On clicks the first one left alone, it reaches the
     * same early returns. In order, a click may open the side menu, dismiss the first-launch
     * screen, start a native download, go out as an inline link, or go out as navigate_link. Every
     * path that returns before preventDefault leaves the click to the WebView.
     */
    public static String linkInterceptJS() {
        // Clicks on .daltania-qr-scanner-trigger or .daltania-preview-trigger never reach this
        // listener, because those handlers stop propagation in the capture phase. The host test
        // treats containment as internal: with a current host of example.com, a link to
        // shop.example.com is not external. samePath compares only host and path with one trailing
        // slash removed. So '#section', '/about/' from '/about', and '/list?page=2' from '/list'
        // all return without preventDefault and the WebView navigates itself. The download
        // extension is the text after the last dot of the path, lowercased, so '/files/Report.PDF'
        // matches pdf.
        return "document.addEventListener('click', function(e) {\n" +
               "   if (e.defaultPrevented) return;\n" + // Yield to handlers that already took the click.

               "   var menuTrigger = e.target.closest('.daltania-open-menu, [data-daltania-action=\"menu-toggle\"]');\n" +
               "   if (menuTrigger) {\n" +
               "       e.preventDefault();\n" +
               "       if (window.DaltaniaNativeBridge) window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'open_side_menu' }));\n" +
               "       return;\n" +
               "   }\n" +

               "   var dismissTrigger = e.target.closest('.daltania-dismiss-first-launch-screen');\n" +
               "   if (dismissTrigger) {\n" +
               "       e.preventDefault();\n" +
               "       if (window.DaltaniaNativeBridge) window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'pop_standalone' }));\n" +
               "       return;\n" +
               "   }\n" +

               "   var a = e.target.closest('a');\n" +
               "   if (a && a.href) {\n" +
               "       var href = a.getAttribute('href');\n" +
               // Leave pure fragments and link types not meant for WebView navigation alone
               "       if (!href || href.startsWith('javascript:') || href.startsWith('tel:') || href.startsWith('mailto:') || href === '#') return;\n" +
               // Google sign-in links are left to the WebView
               "       if (href.indexOf('accounts.google.com') !== -1 || href.indexOf('googleapis.com/auth') !== -1) return;\n" +
               // Elementor lightbox links are left to Elementor
               "       var lbAttr = a.getAttribute('data-elementor-open-lightbox');\n" +
               "       if (lbAttr && lbAttr !== 'no' && lbAttr !== '0') return;\n" +
               "       if (a.hasAttribute('data-elementor-lightbox-slideshow')) return;\n" +
               // Links to files with a known download extension go to the native downloader
               "       try {\n" +
               "           var pn = new URL(a.href).pathname || '';\n" +
               "           var di = pn.lastIndexOf('.');\n" +
               "           var ext = (di >= 0 ? pn.substring(di + 1) : '').toLowerCase();\n" +
               "           var DLEXT = {pdf:1,doc:1,docx:1,xls:1,xlsx:1,ppt:1,pptx:1,odt:1,ods:1,odp:1,rtf:1,csv:1,zip:1,rar:1,'7z':1,tar:1,gz:1,bz2:1,mp3:1,mp4:1,mov:1,avi:1,mkv:1,webm:1,wav:1,m4a:1,m4v:1,ogg:1,ogv:1,flac:1,aac:1,wma:1,jpg:1,jpeg:1,png:1,gif:1,webp:1,svg:1,bmp:1,heic:1,heif:1,tiff:1,exe:1,msi:1,dmg:1,apk:1,deb:1,rpm:1,iso:1};\n" +
               "           if (DLEXT[ext]) {\n" +
               "               e.preventDefault();\n" +
               "               var fname = pn.split('/').pop() || ('download.' + ext);\n" +
               "               if (window.DaltaniaNativeBridge) window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'download_file', url: a.href, filename: fname }));\n" +
               "               return;\n" +
               "           }\n" +
               "       } catch(_) {}\n" +
               // Anchors matching a selector in Daltania.inlineLinkSelectors are sent as inline links
               "       try {\n" +
               "           var sels = (window.Daltania && window.Daltania.inlineLinkSelectors) || [];\n" +
               "           for (var si = 0; si < sels.length; si++) {\n" +
               "               var s = sels[si];\n" +
               "               if (s && a.matches(s)) {\n" +
               "                   e.preventDefault();\n" +
               "                   try { if (window.DaltaniaNativeBridge) window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'navigate_inline_link', url: a.href })); } catch(__) {}\n" +
               "                   return;\n" +
               "               }\n" +
               "           }\n" +
               "       } catch(_) {}\n" +
               "       var aUrl;\n" +
               "       try { aUrl = new URL(a.href); } catch(x) { return; }\n" +
               "       var curUrl = new URL(window.location.href);\n" +
               // External only if neither host contains the other
               "       var isExternal = (aUrl.host !== curUrl.host) && !curUrl.host.includes(aUrl.host) && !aUrl.host.includes(curUrl.host);\n" +
               "       var samePath = (aUrl.host === curUrl.host && aUrl.pathname.replace(/\\/$/, '') === curUrl.pathname.replace(/\\/$/, ''));\n" +
               "       if (samePath) return;\n" +
               "       e.preventDefault();\n" +
               // Kick the prefetch for the target and pass its state along with the navigation
               "       var skipPoll = false;\n" +
               "       var prefetchState = 'none';\n" +
               "       try {\n" +
               "           if (window.Daltania && window.Daltania.prefetch) {\n" +
               "               if (typeof window.Daltania.prefetch.isSkipped === 'function') skipPoll = window.Daltania.prefetch.isSkipped(a.href);\n" +
               "               if (typeof window.Daltania.prefetch.kick === 'function') window.Daltania.prefetch.kick(a.href);\n" +
               "               if (typeof window.Daltania.prefetch.status === 'function') prefetchState = window.Daltania.prefetch.status(a.href);\n" +
               "           }\n" +
               "       } catch(_) {}\n" +
               "       if (window.DaltaniaNativeBridge) window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'navigate_link', url: a.href, isExternal: isExternal, skipPrefetchPoll: skipPoll, prefetchState: prefetchState }));\n" +
               "   }\n" +
               "});\n";
    }

    // Delegated click trap for `.daltania-qr-scanner-trigger` — opens the native QR scanner.
    // Capture-phase so it fires before any link handler.
    public static String qrScannerInterceptJS() {
        // Checking for closest before calling it skips click targets without that method, such as
        // non-element nodes. stopPropagation in the document capture phase keeps the click from
        // reaching the target or any bubbling listener, including linkInterceptJS's listener on
        // document. The native bridge is preferred here, the reverse of authNudgeJS. If neither
        // bridge is present, the click is still swallowed and nothing opens. The window flag keeps
        // repeat injections from adding listeners.
        return
            "(function(){\n" +
            "  if (window.__daltaniaQrScannerWired) return;\n" +
            "  window.__daltaniaQrScannerWired = true;\n" +
            "  document.addEventListener('click', function(e){\n" +
            "    var t = e.target && e.target.closest && e.target.closest('.daltania-qr-scanner-trigger');\n" +
            "    if (!t) return;\n" +
            "    e.preventDefault();\n" +
            "    e.stopPropagation();\n" +
            "    try {\n" +
            "      if (window.DaltaniaNativeBridge && typeof window.DaltaniaNativeBridge.postMessage === 'function') {\n" +
            "        window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'open_qr_scanner' }));\n" +
            "      } else if (window.DaltaniaMasterBridge && typeof window.DaltaniaMasterBridge.openQrScanner === 'function') {\n" +
            "        window.DaltaniaMasterBridge.openQrScanner();\n" +
            "      }\n" +
            "    } catch(_){ }\n" +
            "  }, true);\n" +
            "})();\n";
    }

    // Delegated click trap for `.daltania-preview-trigger` — grabs the data-* attrs and forwards them to native.
    // Capture-phase + stopPropagation beats link handlers.
    public static String previewInterceptJS() {
        // A trigger marked data-demo="1" returns before preventDefault, so its click proceeds as a
        // normal click. dataset maps data-app-id to appId and data-site-url to siteUrl, and a
        // missing attribute becomes ''. For example, data-app-id="7" data-token="x" sends
        // {type:'open_preview', app_id:'7', site_url:'', token:'x'} through the native bridge. The
        // master bridge instead gets the same three fields as a JSON string without type.
        return
            "(function(){\n" +
            "  if (window.__daltaniaPreviewWired) return;\n" +
            "  window.__daltaniaPreviewWired = true;\n" +
            "  document.addEventListener('click', function(e){\n" +
            "    var t = e.target && e.target.closest && e.target.closest('.daltania-preview-trigger');\n" +
            "    if (!t) return;\n" +
            "    if (t.dataset && t.dataset.demo === '1') return;\n" +
            "    e.preventDefault();\n" +
            "    e.stopPropagation();\n" +
            "    try {\n" +
            "      var args = {\n" +
            "        app_id:   (t.dataset && t.dataset.appId)   || '',\n" +
            "        site_url: (t.dataset && t.dataset.siteUrl) || '',\n" +
            "        token:    (t.dataset && t.dataset.token)   || ''\n" +
            "      };\n" +
            "      if (window.DaltaniaNativeBridge && typeof window.DaltaniaNativeBridge.postMessage === 'function') {\n" +
            "        var slavePayload = { type: 'open_preview' };\n" +
            "        for (var k in args) slavePayload[k] = args[k];\n" +
            "        window.DaltaniaNativeBridge.postMessage(JSON.stringify(slavePayload));\n" +
            "      } else if (window.DaltaniaMasterBridge && typeof window.DaltaniaMasterBridge.openPreview === 'function') {\n" +
            "        window.DaltaniaMasterBridge.openPreview(JSON.stringify(args));\n" +
            "      }\n" +
            "    } catch(_){ }\n" +
            "  }, true);\n" +
            "})();\n";
    }

    /**
     * Builds a script that keeps the page's notification feed in step with native events
     * dispatched on window. The wired flag lives on window.Daltania, so it is created first and
     * repeat injections add no listeners.
     */
    public static String notificationRealtimeJS() {
        // On 'received', a missing detail becomes {}. prepended is set only after prependItem
        // returns, so a throw there falls through to refresh(). For example, a feed that has
        // refresh but no prependItem is refreshed instead. The indicator is bumped by 1 whichever
        // path ran, and each step logs its own failure with console.warn without stopping the
        // next. On 'changed', the feed is only refreshed.
        return
            "(function(){\n" +
            "  window.Daltania = window.Daltania || {};\n" +
            "  if (window.Daltania._notifRealtimeWired) return; window.Daltania._notifRealtimeWired = true;\n" +
            "  window.addEventListener('daltania:notification:received', function(e) {\n" +
            "    var item = (e && e.detail) ? e.detail : {};\n" +
            "    var prepended = false;\n" +
            "    try {\n" +
            "      if (window.DaltaniaNotificationsFeed && typeof window.DaltaniaNotificationsFeed.prependItem === 'function') {\n" +
            "        window.DaltaniaNotificationsFeed.prependItem(item);\n" +
            "        prepended = true;\n" +
            "      }\n" +
            "    } catch(err) { console.warn('[Daltania] prependItem failed', err, item); }\n" +
            "    if (!prepended) {\n" +
            "      try { if (window.DaltaniaNotificationsFeed && typeof window.DaltaniaNotificationsFeed.refresh === 'function') { window.DaltaniaNotificationsFeed.refresh(); } }\n" +
            "      catch(err) { console.warn('[Daltania] refresh fallback failed', err); }\n" +
            "    }\n" +
            "    try { if (window.Daltania && window.Daltania.indicator && typeof window.Daltania.indicator.bump === 'function') { window.Daltania.indicator.bump('notification', 1); } }\n" +
            "    catch(err) { console.warn('[Daltania] indicator bump failed', err); }\n" +
            "  });\n" +
            "  window.addEventListener('daltania:notification:changed', function() {\n" +
            "    try { if (window.DaltaniaNotificationsFeed && typeof window.DaltaniaNotificationsFeed.refresh === 'function') { window.DaltaniaNotificationsFeed.refresh(); } }\n" +
            "    catch(err) { console.warn('[Daltania] notification:changed refresh failed', err); }\n" +
            "  });\n" +
            "})();\n";
    }

    /**
     * Builds a script that streams scroll position to native at most once per animation frame. No
     * guard flag is used, so each injection adds its own listener with its own lastY.
     */
    public static String scrollTrackerJS() {
        // ticking drops scroll events until the scheduled frame runs, giving one message per
        // frame. The delta is the change since the previous report and is positive when scrolling
        // down. The first one is measured from the position at injection. maxY takes the taller of
        // html and body and never goes below 0. For example, a scrollHeight of 3000 with
        // innerHeight 800 gives maxY 2200, and atBottom becomes true from scrollY 2080. Without
        // DaltaniaNativeBridge, lastY still advances but nothing is sent.
        return "(function(){\n" +
               "  var lastY = window.scrollY, ticking = false;\n" +
               "  function maxY(){var d=document.documentElement,b=document.body;var h=Math.max(d.scrollHeight,b?b.scrollHeight:0);return Math.max(0,h-window.innerHeight);}\n" +
               "  document.addEventListener('scroll', function() {\n" +
               "    if (ticking) return;\n" +
               "    requestAnimationFrame(function() {\n" +
               "      var d = window.scrollY - lastY;\n" +
               "      lastY = window.scrollY;\n" +
               "      var atBottom = lastY >= maxY() - 120;\n" +
               "      if (window.DaltaniaNativeBridge) {\n" +
               "        window.DaltaniaNativeBridge.postMessage(JSON.stringify(\n" +
               "          { type: 'scroll_delta', delta: d, scrollY: lastY, atBottom: atBottom }\n" +
               "        ));\n" +
               "      }\n" +
               "      ticking = false;\n" +
               "    });\n" +
               "    ticking = true;\n" +
               "  }, { passive: true });\n" +
               "})();\n";
    }

    // Prefetch-on-visible with tap-time boost. An IntersectionObserver (rootMargin 200px) starts a
    // 50ms dwell timer per visible link; dwell, touch and scroll-stop push same-origin links onto a
    // LIFO queue fetched at most 3 at a time, and each fetched HTML page is posted to native as
    // 'prefetch_store'. kick() aborts other in-flight fetches when navigation starts.
    public static String prefetchOnVisibleJS() {
        // States are queued, inflight, completed and aborted, each stamped when set. After 5
        // minutes a state counts as none. drainQueue pops the newest job and skips any job no
        // longer queued. kick sets navigating for 2 s, which silences dwell, boost and
        // scroll-stop. Unless the target is already completed and fresh, it aborts every other
        // in-flight fetch, empties the queue with its states, and fetches the target outside the
        // limit of 3. With no IntersectionObserver the script exits early,
        // window.Daltania.prefetch stays undefined, and linkInterceptJS sends prefetchState
        // 'none'.
        return "(function(){" +
            "  if (!('IntersectionObserver' in window)) return;" +

            "  var states = {};" +
            "  var statesAt = {};" +
            "  var STATE_TTL = 5 * 60 * 1000;" +
            "  function setState(url, s) { states[url] = s; statesAt[url] = Date.now(); }" +
            "  function clearState(url) { delete states[url]; delete statesAt[url]; }" +
            "  function isStateFresh(url) { var t = statesAt[url]; return t && (Date.now() - t) < STATE_TTL; }" +
            "  var controllers = {};" +

            "  var queue = [];" +
            "  var MAX_CONCURRENT = 3;" +
            "  var inflightCount = 0;" +

            "  var origin = location.origin;" +

            "  window.Daltania = window.Daltania || {};" +
            "  window.Daltania.__prefetchInflight = window.Daltania.__prefetchInflight || {};" +

            "  var navigating = false;" +
            "  var navigatingTimer = null;" +
            "  function setNavigating(){" +
            "    navigating = true;" +
            "    if (navigatingTimer) clearTimeout(navigatingTimer);" +
            "    navigatingTimer = setTimeout(function(){ navigating = false; navigatingTimer = null; }, 2000);" +
            "  }" +

            // URLs that must never be prefetched: admin, login, account, cart and checkout pages,
            // REST calls, state-changing query actions and non-http schemes.
            "  var SKIP = [" +
            "    /\\/wp-admin(\\/|$)/, /\\/wp-login\\.php/," +
            "    /\\/my-account(\\/|$)/, /\\/cart(\\/|$|-)/," +    "    /\\/checkout(\\/|$)/, /\\/wp-json\\//," +

            "    /[?&]add[-_]to[-_]cart=/i," +
            "    /[?&]remove[-_]item=/i," +
            "    /[?&]undo[-_]item=/i," +
            "    /[?&]wc-ajax=/i," +
            "    /[?&]_wpnonce=/i, /[?&]nonce=/i," +
            "    /[?&]action=/i," +
            "    /[?&](logout|download|replytocom|preview)=/i," +
            "    /[?&](approve|unapprove|spam|trash|delete|remove|add|save|update|edit|submit|subscribe|unsubscribe)=/i," +
            "    /[?&](nocache|no_cache)=/i," +

            "    /^javascript:/i, /^mailto:/i, /^tel:/i, /^sms:/i" +
            "  ];" +

            "  function passesFilter(abs){" +
            "    if (!abs) return false;" +
            "    if (abs.origin !== origin) return false;" +
            "    for (var i = 0; i < SKIP.length; i++) { if (SKIP[i].test(abs.href)) return false; }" +
            "    return true;" +
        "  }" +

            "  function doFetch(abs){" +
            "    var url = abs.href;" +
            "    var controller = null;" +
            "    try { controller = (typeof AbortController !== 'undefined') ? new AbortController() : null; } catch(_) {}" +
            "    setState(url, 'inflight');" +
            "    if (controller) controllers[url] = controller;" +
            "    inflightCount++;" +
            "    var opts = { credentials: 'include', redirect: 'follow', headers: { 'Accept': 'text/html,application/xhtml+xml' } };" +
            "    if (controller) opts.signal = controller.signal;" +
            "    var promise = fetch(url, opts)" +
            "      .then(function(r){" +
            "        if (!r.ok) return null;" +
            "        var ct = r.headers.get('Content-Type') || '';" +
            "        if (ct.indexOf('text/html') < 0) return null;" +
            "        return r.text().then(function(html){ return { html: html, url: r.url || url }; });" +
            "      })" +
            "      .then(function(payload){" +
            "        if (!payload) return;" +
            "        if (window.DaltaniaNativeBridge && typeof window.DaltaniaNativeBridge.postMessage === 'function') {" +
            "          window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'prefetch_store', url: payload.url, html: payload.html }));" +
            "        }" +
            "        if (states[url] === 'inflight') setState(url, 'completed');" +
            "      })" +
            "      .catch(function(){" +
            "        if (states[url] === 'inflight') setState(url, 'aborted');" +
            "        try {" +
            "          if (window.DaltaniaNativeBridge) window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'prefetch_aborted', url: url }));" +
            "        } catch(_) {}" +
            "      })" +
            "      .then(function(){" +
            "        delete controllers[url];" +
            "        delete window.Daltania.__prefetchInflight[url];" +
            "        inflightCount--;" +
            "        drainQueue();" +
            "      });" +
            "    window.Daltania.__prefetchInflight[url] = promise;" +
            "    return promise;" +
        "  }" +

            "  function drainQueue(){" +
            "    while (inflightCount < MAX_CONCURRENT && queue.length > 0) {" +
            "      var job = queue.pop();" +
            "      if (states[job.abs.href] !== 'queued') continue;" +
            "      doFetch(job.abs);" +
        "    }" +
        "  }" +

            "  function removeFromQueue(url){" +
            "    for (var i = queue.length - 1; i >= 0; i--) {" +
            "      if (queue[i].abs.href === url) { queue.splice(i, 1); return; }" +
            "    }" +
        "  }" +

            "  function promoteInQueue(url){" +
            "    for (var i = queue.length - 1; i >= 0; i--) {" +
            "      if (queue[i].abs.href === url) {" +
            "        if (i === queue.length - 1) return;" +
            "        var item = queue.splice(i, 1)[0];" +
            "        queue.push(item);" +
            "        return;" +
            "      }" +
            "    }" +
        "  }" +

            "  function enqueueTop(abs){" +
            "    setState(abs.href, 'queued');" +
            "    queue.push({ abs: abs });" +
            "  }" +

            "  function dwellPrefetch(href){" +
            "    if (navigating) return;" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return; }" +
            "    if (!passesFilter(abs)) return;" +
            "    var s = states[abs.href];" +
            "    if ((s === 'completed' || s === 'inflight' || s === 'queued') && isStateFresh(abs.href)) return;" +
            "    enqueueTop(abs); drainQueue();" +
            "  }" +

            "  function boost(href){" +
            "    if (navigating) return;" +
            "    if (!href || href.charAt(0) === '#') return;" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return; }" +
            "    if (!passesFilter(abs)) return;" +
            "    var s = states[abs.href];" +
            "    var fresh = isStateFresh(abs.href);" +
            "    if ((s === 'completed' || s === 'inflight') && fresh) return;" +
            "    if (s === 'queued' && fresh) { promoteInQueue(abs.href); return; }" +
            "    enqueueTop(abs); drainQueue();" +
            "  }" +
            "  function isSkipped(href){" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return true; }" +
            "    return !passesFilter(abs);" +
            "  }" +
            "  function kick(href){" +
            "    setNavigating();" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return; }" +
            "    var url = abs.href;" +
            "    var s = states[url];" +
            "    var fresh = isStateFresh(url);" +
            "    if (s === 'completed' && fresh) return;" +
            "    for (var u in controllers) {" +
            "      if (u === url) continue;" +
            "      setState(u, 'aborted');" +
            "      try { controllers[u].abort(); } catch(_) {}" +
            "      try { if (window.DaltaniaNativeBridge) window.DaltaniaNativeBridge.postMessage(JSON.stringify({ type: 'prefetch_aborted', url: u })); } catch(_) {}" +
            "    }" +
            "    for (var qi = 0; qi < queue.length; qi++) { clearState(queue[qi].abs.href); }" +
            "    queue.length = 0;" +
            "    if (s === 'inflight' && fresh) return;" +
            "    if (!passesFilter(abs)) return;" +
            "    doFetch(abs);" +
        "  }" +

            "  function status(href) {" +
            "    var abs;" +
            "    try { abs = new URL(href, location.href); } catch(_) { return 'none'; }" +
            "    if (!isStateFresh(abs.href)) return 'none';" +
            "    return states[abs.href] || 'none';" +
        "  }" +

            "  window.Daltania.prefetch = { boost: boost, kick: kick, isSkipped: isSkipped, status: status };" +

        // A link must stay visible (within the 200px root margin) for 50 ms before it is queued.
        "  var DWELL_MS = 50;" +
            "  var timers = new WeakMap();" +

            // visibleLinks tracks every anchor currently intersecting; onScrollStop replays boost() over it.
            "  var visibleLinks = new Set();" +

            "  var io = new IntersectionObserver(function(entries){" +
            "    for (var i = 0; i < entries.length; i++) {" +
            "      var entry = entries[i];" +
            "      var a = entry.target;" +
            "      var href = a.getAttribute('href');" +
            "      if (!href) continue;" +
            "      if (entry.isIntersecting) {" +
            "        visibleLinks.add(a);" +
            "        if (timers.has(a)) continue;" +
            "        var abs; try { abs = new URL(href, location.href); } catch(_) { continue; }" +
            "        var s = states[abs.href];" +
            "        if ((s === 'completed' || s === 'inflight' || s === 'queued') && isStateFresh(abs.href)) continue;" +
            "        var timerId = setTimeout((function(el){ return function(){ timers.delete(el); dwellPrefetch(el.getAttribute('href')); }; })(a), DWELL_MS);" +
            "        timers.set(a, timerId);" +
            "      } else {" +
            "        visibleLinks.delete(a);" +
            "        var t = timers.get(a);" +
            "        if (t) { clearTimeout(t); timers.delete(a); }" +
            "        try {" +
            "          var abs2 = new URL(href, location.href);" +
            "          if (states[abs2.href] === 'queued') { removeFromQueue(abs2.href); clearState(abs2.href); }" +
            "        } catch(_) {}" +
            "      }" +
            "    }" +
            "  }, { rootMargin: '200px' });" +

            "  function observeAll(root){" +
            "    (root || document).querySelectorAll('a[href]').forEach(function(a){ io.observe(a); });" +
            "  }" +

            // Touch boost — a no-op while navigating.
            "  function touchHandler(e){" +
            "    var a = e.target && e.target.closest && e.target.closest('a[href]');" +
            "    if (!a) return;" +
            "    boost(a.getAttribute('href'));" +
        "  }" +
            "  document.addEventListener('touchstart', touchHandler, { capture: true, passive: true });" +
            "  document.addEventListener('pointerdown', touchHandler, { capture: true, passive: true });" +

            // Scroll stop (50 ms debounce on 'scroll', plus 'scrollend') replays boost() over the visible links.
            "  var scrollStopTimer = null;" +
            "  function onScrollStop(){" +
            "    scrollStopTimer = null;" +
            "    if (navigating) return;" +
            "    visibleLinks.forEach(function(el){" +
            "      var href = el.getAttribute('href');" +
            "      if (href) boost(href);" +
        "    });" +
        "  }" +
            "  document.addEventListener('scroll', function(){" +
            "    if (scrollStopTimer) clearTimeout(scrollStopTimer);" +
            "    scrollStopTimer = setTimeout(onScrollStop, 50);" +
            "  }, { passive: true, capture: true });" +
            "  document.addEventListener('scrollend', onScrollStop, { passive: true, capture: true });" +

            "  function boot(){" +
            "    observeAll();" +
            // Boost the links already inside the viewport at boot.
            "    var vh = window.innerHeight, vw = window.innerWidth;" +
            "    var links0 = document.querySelectorAll('a[href]');" +
            "    for (var i0 = 0; i0 < links0.length; i0++) {" +
            "      var rect0 = links0[i0].getBoundingClientRect();" +
            "      if (rect0.bottom < 0 || rect0.top > vh || rect0.right < 0 || rect0.left > vw) continue;" +
            "      var href0 = links0[i0].getAttribute('href');" +
            "      if (href0) boost(href0);" +
            "    }" +
        "    var mo = new MutationObserver(function(muts){" +
            "      for (var i = 0; i < muts.length; i++) {" +
            "        var m = muts[i];" +
            "        for (var j = 0; j < m.addedNodes.length; j++) {" +
            "          var n = m.addedNodes[j];" +
            "          if (!n || n.nodeType !== 1) continue;" +
            "          if (n.tagName === 'A' && n.getAttribute('href')) io.observe(n);" +
            "          else if (n.querySelectorAll) observeAll(n);" +
            "        }" +
            "      }" +
            "    });" +
            "    try { mo.observe(document.body, { childList: true, subtree: true }); } catch(_) {}" +
        "  }" +

            "  if (document.readyState === 'loading') {" +
            "    document.addEventListener('DOMContentLoaded', boot);" +
            "  } else { boot(); }" +
        "})();";
    }

    // Nested-scroll guard: a touch starting inside an inner vertical scroller that is not at its top
    // tells native to disable swipe-to-refresh; it is re-enabled on touchend/touchcancel.
    public static String nestedScrollGuardJS() {
        // The script runs only where ontouchstart exists. The search walks at most 30 elements up
        // from the touch target and stops at the nearest one whose overflowY is auto, scroll or
        // overlay and whose content is taller than its box. Body and html never qualify, so page
        // scrolling is left to native. For example, touching a list scrolled down 40 px sends
        // enabled:false once, and touchend sends enabled:true. Only the nearest scroller is
        // checked, so an outer scrolled container behind a nearest one that is at its top keeps
        // refresh enabled.
        return   "(function(){"
             +   "  if (!('ontouchstart' in window)) return;"
             +   "  var bridge = function(enabled){"
             +   "    try { if (window.DaltaniaNativeBridge && window.DaltaniaNativeBridge.postMessage) {"
             +   "      window.DaltaniaNativeBridge.postMessage(JSON.stringify({type:'swipe_refresh.set', enabled: !!enabled}));"
             +   "    } } catch(e){}"
             +   "  };"
             +   "  function isVScrollable(el){"
             +   "    if (!el || el.nodeType !== 1) return false;"
             +   "    if (el === document.body || el === document.documentElement) return false;"
             +   "    var s; try { s = window.getComputedStyle(el); } catch(e){ return false; }"
             +   "    var oy = s.overflowY;"
             +   "    if (oy !== 'auto' && oy !== 'scroll' && oy !== 'overlay') return false;"
             +   "    return el.scrollHeight > el.clientHeight;"
             +   "  }"
             +   "  function findScrollableAncestor(target){"
             +   "    var el = target;"
             +   "    var hops = 0;"
             +   "    while (el && hops < 30) {"
             +   "      if (isVScrollable(el)) return el;"
             +   "      el = el.parentElement;"
             +   "      hops++;"
             +   "    }"
             +   "    return null;"
             +   "  }"
             +   "  var disabled = false;"
             +   "  document.addEventListener('touchstart', function(e){"
             +   "    var t = e.target || e.srcElement;"
             +   "    var sc = findScrollableAncestor(t);"
             +   "    if (sc && sc.scrollTop > 0) {"
             +   "      if (!disabled) { disabled = true; bridge(false); }"
             +   "    }"
             +   "  }, {capture:true, passive:true});"
             +   "  function reEnable(){"
             +   "    if (disabled) { disabled = false; bridge(true); }"
             +   "  }"
             +   "  document.addEventListener('touchend',    reEnable, {capture:true, passive:true});"
             +   "  document.addEventListener('touchcancel', reEnable, {capture:true, passive:true});"
             +   "})();";
    }

    /**
     * Evaluates the full bundle, with a null result callback, so nothing returned by the scripts
     * is read. The bundle leaves out appCssJS, pagePaintedJS, authNudgeJS and nestedScrollGuardJS.
     */
    public static void injectMasterHook(WebView view, String appId) {
        if (view == null) return;
        // viewportLockJS + coreSlaveJS first, so window.Daltania exists before the other hooks run.
        final String script = viewportLockJS() + coreSlaveJS(appId) + authOverlayJS() + linkInterceptJS() + qrScannerInterceptJS() + previewInterceptJS() + scrollTrackerJS() + notificationRealtimeJS() + prefetchOnVisibleJS();
        // WebView methods must be called on the UI thread. A caller already on the main looper
        // evaluates at once, and any other thread hands the work to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // This direct path does not check getParent, so it also runs on a view that is not
            // attached.
            view.evaluateJavascript(script, null);
        } else {
            // The lambda captures view and the finished script string, so the script is built on
            // the calling thread and only the evaluation moves to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // By the time the posted work runs, the view may have been removed from its
                // parent. A null parent skips evaluation, and the script is then dropped, not
                // retried.
                if (view.getParent() != null) view.evaluateJavascript(script, null);
            });
        }
    }

    /**
     * A smaller bundle: with no link intercept, scroll tracking, prefetch or viewport lock, link
     * clicks here stay with the WebView. coreSlaveJS goes first so window.Daltania exists for the
     * later hooks. Threading works as in injectMasterHook.
     */
    public static void injectMenuHook(WebView view, String appId) {
        if (view == null) return;
        // Without viewportLockJS the page keeps its own viewport and zoom settings. Without
        // prefetchOnVisibleJS, window.Daltania.prefetch is not defined by this bundle.
        final String script = coreSlaveJS(appId) + authOverlayJS() + qrScannerInterceptJS() + previewInterceptJS() + notificationRealtimeJS();
        // Same threading rule as injectMasterHook: evaluate directly on the main looper, post from
        // any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.evaluateJavascript(script, null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                // A view detached before the posted work runs is skipped, as in injectMasterHook,
                // and the script is not evaluated later.
                if (view.getParent() != null) view.evaluateJavascript(script, null);
            });
        }
    }
}
