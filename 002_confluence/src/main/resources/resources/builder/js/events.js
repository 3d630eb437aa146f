/*
 * Site Builder: content moved in the browser. BuilderEvents.addCopyTask(task) moves the content of
 * the element task.source into the element task.target once the page is loaded, then calls
 * task.listeners.hidesource and task.listeners.showtarget when they are given. The two ids may
 * also be passed as two arguments: addCopyTask(sourceId, targetId).
 */
var BuilderEvents = {
    tasks: [],
    done: false,

    addCopyTask: function (source, target) {
        var task = (typeof source === "object") ? source : { source: source, target: target };
        if (BuilderEvents.done) {
            BuilderEvents.runCopyTask(task);
        } else {
            BuilderEvents.tasks.push(task);
        }
    },

    runCopyTask: function (task) {
        var source = document.getElementById(task.source);
        var target = document.getElementById(task.target);
        if (!source || !target) {
            return;
        }
        while (source.firstChild) {
            target.appendChild(source.firstChild);
        }
        var listeners = task.listeners || {};
        if (listeners.hidesource) {
            listeners.hidesource();
        }
        if (listeners.showtarget) {
            listeners.showtarget();
        }
    },

    run: function () {
        if (BuilderEvents.done) {
            return;
        }
        BuilderEvents.done = true;
        for (var i = 0; i < BuilderEvents.tasks.length; i++) {
            BuilderEvents.runCopyTask(BuilderEvents.tasks[i]);
        }
        BuilderEvents.tasks = [];
    }
};

if (document.readyState === "complete" || document.readyState === "interactive") {
    setTimeout(BuilderEvents.run, 0);
} else if (document.addEventListener) {
    document.addEventListener("DOMContentLoaded", BuilderEvents.run, false);
} else if (window.attachEvent) {
    window.attachEvent("onload", BuilderEvents.run);
}
