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

/** The admin screen: the stored configurations and the collected submissions, as tables. */
FormMailNG.showAdmin = function (formMails, collectors) {
    function table(rows, columns) {
        var html = '<table><tr>';
        for (var c = 0; c < columns.length; c++) html += '<th>' + columns[c] + '</th>';
        html += '</tr>';
        for (var r = 0; r < rows.length; r++) {
            html += '<tr>';
            for (c = 0; c < columns.length; c++) html += '<td>' + String(rows[r][columns[c]] === undefined ? '' : JSON.stringify(rows[r][columns[c]])).replace(/</g, '&lt;') + '</td>';
            html += '</tr>';
        }
        return html + '</table>';
    }
    function list(json) {
        for (var k in json) { var v = json[k]; return v instanceof Array ? v : (v ? [v] : []); }
        return [];
    }
    document.getElementById('formmail-configs').innerHTML =
        table(list(formMails), ['id', 'description', 'collectorType', 'destinations', 'removeEmpty', 'encryptKey', 'successHTML']);
    document.getElementById('formmail-collectors').innerHTML = table(list(collectors), ['entry']);
};
