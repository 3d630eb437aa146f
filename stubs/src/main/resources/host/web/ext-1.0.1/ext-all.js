/*
 * Stand-in, served by the host, for Ext 1.0.1's ext-all.js: only what the plug-ins call.
 */
var Ext = Ext || {};

Ext.EventManager = {
    /** Calls fn once the document is parsed: now if it is, else when it is. */
    onDocumentReady: function (fn) {
        if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', function () { fn(); });
        else fn();
    }
};
