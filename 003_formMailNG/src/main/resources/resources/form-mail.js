/*
 * Form Mail NG in the browser: reads a form's controls (their name, dataType, validation, required
 * and disabled attributes), checks them, builds the FormShuttle and sends it with
 * FormMailDWR.submit, then shows the HTML the server gives back in place of the form.
 */
function FormMailNG(tempId, form) {
    this.tempId = tempId;
    this.form = form;
    FormMailNG.instances.push(this);
}

FormMailNG.instances = [];

FormMailNG.validators = {
    alpha: /^[A-Za-z ]*$/,
    num: /^[0-9.,-]*$/,
    alphanum: /^[A-Za-z0-9 ]*$/,
    email: /^$|^[^@\s]+@[^@\s]+\.[^@\s]+$/,
    phone: /^[0-9 ()+.-]*$/
};

/** The instance whose form is, or holds, the given element. */
FormMailNG.getInstance = function (el) {
    for (; el; el = el.parentNode) {
        for (var i = 0; i < FormMailNG.instances.length; i++) {
            if (FormMailNG.instances[i].form === el) return FormMailNG.instances[i];
        }
    }
    return null;
};

FormMailNG.prototype.fields = function () {
    var fields = [], errors = [];
    var controls = this.form.elements;
    for (var i = 0; i < controls.length; i++) {
        var c = controls[i];
        var name = c.getAttribute('name');
        if (!name || c.getAttribute('disabled') || c.type === 'button' || c.type === 'image' || c.type === 'reset') continue;
        if ((c.type === 'radio') && !c.checked) continue;
        var value = c.type === 'checkbox' ? (c.checked ? c.value || 'true' : '') : c.value;
        var validation = c.getAttribute('validation');
        var bad = (c.getAttribute('required') === 'true' && value === '')
            || (validation && FormMailNG.validators[validation] && !FormMailNG.validators[validation].test(value));
        c.className = c.className.replace(/\s*formmail-invalid/g, '') + (bad ? ' formmail-invalid' : '');
        if (bad) errors.push(name);
        fields.push(FormMailNG.field(name, c.getAttribute('dataType') || 'String', value));
    }
    return errors.length ? {errors: errors} : {fields: fields};
};

/** A FormField carrying the value in the member its data type names. */
FormMailNG.field = function (name, dataType, value) {
    var field = {name: name, dataType: dataType};
    switch (dataType) {
        case 'int': field.valuePInt = parseInt(value, 10) || 0; break;
        case 'long': field.valuePLong = parseInt(value, 10) || 0; break;
        case 'boolean': field.valuePBoolean = value !== '' && value !== 'false'; break;
        case 'Boolean': field.valueBoolean = value === '' ? null : value !== 'false'; break;
        case 'date': case 'Date': field.valueDate = value === '' ? null : new Date(value); break;
        default: field.valueString = value;
    }
    return field;
};

FormMailNG.prototype.submit = function () {
    var self = this;
    var result = this.fields();
    if (result.errors) {
        alert('Please check: ' + result.errors.join(', '));
        return;
    }
    FormMailDWR.submit({id: this.tempId, fields: result.fields}, {
        callback: function (html) { self.form.innerHTML = html; },
        errorHandler: function (message) { alert(message); }
    });
};

/**
 * The admin screen: the stored configurations and the collected submissions, as tables. In
 * XStream's JSON a list stands under its element's class name, one element bare and none as ''.
 */
FormMailNG.showAdmin = function (formMails, collectors) {
    function list(json) {
        for (var k in json) if (k !== '@class') return json[k] instanceof Array ? json[k] : (json[k] === '' ? [] : [json[k]]);
        return [];
    }
    function esc(v) { return v === undefined || v === null ? '' : String(v).replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
    function table(columns, rows) {
        var html = '<table><tr><th>' + columns.join('</th><th>') + '</th></tr>';
        for (var r = 0; r < rows.length; r++) html += '<tr><td>' + rows[r].join('</td><td>') + '</td></tr>';
        return html + '</table>';
    }
    var configs = list(list(formMails)[0]), rows = [];
    FormMailNG.configs = [];
    for (var i = 0; i < configs.length; i++) {
        var c = configs[i];
        var config = {id: c.id, description: c.description, collectorType: c.collectorType, destinations: list(c.destinations),
            removeEmpty: String(c.removeEmpty) === 'true', encryptKey: c.encryptKey, successHTML: c.successHTML};
        FormMailNG.configs.push(config);
        rows.push([esc(config.id), esc(config.description), esc(config.collectorType), esc(config.destinations.join(', ')),
            esc(config.removeEmpty), config.encryptKey ? 'yes' : '', esc(config.successHTML),
            '<button onclick="FormMailNG.editAdmin(' + i + ')">Edit</button> <button onclick="FormMailNG.removeAdmin(' + i + ')">Remove</button>']);
    }
    document.getElementById('formmail-configs').innerHTML =
        table(['id', 'description', 'collector', 'destinations', 'removeEmpty', 'encrypted', 'successHTML', ''], rows);
    var entries = list(list(collectors)[0]);
    rows = [];
    for (i = 0; i < entries.length; i++) {
        var collector = {};
        for (var k in entries[i]) if (k !== 'string') collector = entries[i][k];
        var shuttles = list(collector.shuttles);
        for (var s = 0; s < shuttles.length; s++) {
            var fields = list(shuttles[s].fields), values = [];
            for (var f = 0; f < fields.length; f++) {
                var type = {'int': 'PInt', 'long': 'PLong', 'Boolean': 'Boolean', 'boolean': 'PBoolean', 'Date': 'Date', 'date': 'Date'}[fields[f].dataType] || 'String';
                values.push(esc(fields[f].name) + ': ' + esc(fields[f]['value' + type]));
            }
            rows.push([esc(collector.destination), esc(shuttles[s].id), esc(new Date(Number(shuttles[s].createdOn)).toISOString()),
                esc(shuttles[s].createdBy), values.join('<br/>')]);
        }
    }
    document.getElementById('formmail-collectors').innerHTML = table(['destination', 'configuration', 'created', 'by', 'values'], rows);
};

/** Puts a stored configuration in the admin screen's form. */
FormMailNG.editAdmin = function (i) {
    var form = document.getElementById('formmail-edit'), config = FormMailNG.configs[i];
    for (var name in config) {
        var c = form.elements[name];
        if (c.type === 'checkbox') c.checked = config[name];
        else c.value = name === 'destinations' ? config[name].join(',') : config[name] || '';
    }
};

/** Saves the configuration in the admin screen's form with FormMailDWR, then shows the screen again. */
FormMailNG.saveAdmin = function (form) {
    var config = {}, controls = form.elements;
    for (var i = 0; i < controls.length; i++) {
        var c = controls[i];
        if (!c.name) continue;
        config[c.name] = c.type === 'checkbox' ? c.checked : c.name === 'destinations' ? c.value.split(/\s*,\s*/) : c.value;
    }
    FormMailDWR.saveFormMail(config, FormMailNG.adminReply);
};

/** Removes a stored configuration with FormMailDWR, then shows the screen again. */
FormMailNG.removeAdmin = function (i) {
    if (confirm('Remove ' + FormMailNG.configs[i].id + '?')) FormMailDWR.removeFormMail(FormMailNG.configs[i], FormMailNG.adminReply);
};

FormMailNG.adminReply = {
    callback: function () { window.location.reload(); },
    errorHandler: function (message) { alert(message); }
};
