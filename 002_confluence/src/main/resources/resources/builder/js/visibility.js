/*
 * Site Builder: showing and hiding elements. setVisibility(id, visible) shows or hides the element,
 * toggleVisibility(id) turns it over, and toggleSidebar(name) collapses or expands the sidebar
 * panel of that id (leftSidebar or rightSidebar), marking it with the class "collapsed".
 */
var Visibility = {
    setVisibility: function (id, visible) {
        var element = document.getElementById(id);
        if (element) {
            element.style.display = visible ? "" : "none";
        }
    },

    isVisible: function (id) {
        var element = document.getElementById(id);
        return element ? element.style.display !== "none" : false;
    },

    toggleVisibility: function (id) {
        Visibility.setVisibility(id, !Visibility.isVisible(id));
    },

    toggleSidebar: function (name) {
        var sidebar = document.getElementById(name);
        if (!sidebar) {
            return;
        }
        var collapsed = /(^|\s)collapsed(\s|$)/.test(sidebar.className);
        if (collapsed) {
            sidebar.className = sidebar.className.replace(/(^|\s)collapsed(\s|$)/, " ").replace(/^\s+|\s+$/g, "");
        } else {
            sidebar.className = (sidebar.className + " collapsed").replace(/^\s+/, "");
        }
        var content = document.getElementById(name + "-content");
        if (content) {
            content.style.display = collapsed ? "" : "none";
        }
    }
};
