/*
 * Site Builder: a small horizontal menu. HMenu.init(id, options) makes the element of that id a
 * menu bar: each <li> that holds a <ul> opens it while the pointer is over the item (or, with
 * options.electric false, on a click) and closes it options.timeout milliseconds after the
 * pointer leaves. options.vertical lays the bar out as a column. The other options the menubar
 * macro passes (tooltips, shadows, smoothShadows, blink, lazy, toolbar, clone, setFocus,
 * scrolling, context, className) are accepted and kept; className is added to the bar.
 */
var HMenu = {
    menus: {},

    init: function (id, options) {
        var bar = document.getElementById(id);
        if (!bar) {
            return null;
        }
        options = options || {};
        var timeout = options.timeout || 500;
        var electric = options.electric !== false;
        bar.className += " hmenu" + (options.vertical ? " hmenu-vertical" : " hmenu-horizontal");
        if (options.className) {
            bar.className += " " + options.className;
        }
        var items = bar.getElementsByTagName("li");
        for (var i = 0; i < items.length; i++) {
            HMenu.bind(items[i], electric, timeout);
        }
        HMenu.menus[id] = { element: bar, options: options };
        return HMenu.menus[id];
    },

    submenu: function (item) {
        for (var child = item.firstChild; child; child = child.nextSibling) {
            if (child.nodeName === "UL") {
                return child;
            }
        }
        return null;
    },

    show: function (item, visible) {
        var sub = HMenu.submenu(item);
        if (sub) {
            sub.style.display = visible ? "block" : "none";
        }
        item.className = item.className.replace(/(^|\s)hmenu-open(\s|$)/, " ") + (visible ? " hmenu-open" : "");
    },

    bind: function (item, electric, timeout) {
        var sub = HMenu.submenu(item);
        if (!sub) {
            return;
        }
        sub.style.display = "none";
        var timer = null;
        item.onmouseover = function () {
            if (timer) {
                clearTimeout(timer);
                timer = null;
            }
            if (electric) {
                HMenu.show(item, true);
            }
        };
        item.onmouseout = function () {
            timer = setTimeout(function () { HMenu.show(item, false); }, timeout);
        };
        if (!electric) {
            item.onclick = function () {
                HMenu.show(item, sub.style.display === "none");
            };
        }
    }
};
