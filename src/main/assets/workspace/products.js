// Offline Products: lists the saved context's products and edits one. Saving writes the context
// back through the app and queues the change for background upload.
(function () {
  var context = window.KAHERA_CONTEXT;
  var list = document.getElementById('products');
  var form = document.getElementById('editor');
  var status = document.getElementById('status');
  var fields = ['name', 'barcode', 'price'];
  var editing = null, dirty = false, saving = false;

  function render() {
    list.textContent = '';
    context.products.forEach(function (product, index) {
      var button = document.createElement('button');
      button.type = 'button';
      button.textContent = fields.map(function (field) { return product[field]; })
        .filter(function (value) { return value !== undefined && value !== null && value !== ''; }).join(' · ');
      button.onclick = function () { edit(index); };
      list.appendChild(document.createElement('li')).appendChild(button);
    });
  }

  function edit(index) {
    if (dirty && !confirm('Discard your unsaved changes?')) return;
    editing = index;
    dirty = false;
    fields.forEach(function (field) {
      var value = context.products[index][field];
      form.elements[field].value = value === undefined || value === null ? '' : value;
    });
    form.hidden = false;
  }

  function close() {
    form.hidden = true;
    editing = null;
    dirty = false;
  }

  form.oninput = function () { dirty = true; };
  document.getElementById('cancel').onclick = close;
  document.getElementById('scan').onclick = function () { KaheraBusiness.scan(); };
  form.onsubmit = function (event) {
    event.preventDefault();
    if (editing === null || saving) return;
    saving = true;
    var product = context.products[editing];
    var body = new URLSearchParams({action: 'save', id: product.id});
    fields.forEach(function (field) {
      product[field] = form.elements[field].value;
      body.append(field, product[field]);
    });
    KaheraBusiness.saveWorkspace(JSON.stringify(context));
    var answer = JSON.parse(KaheraBusiness.activateBackground(JSON.stringify({csrf: context.csrf})));
    if (answer.active) {
      var batch = 'products-' + Date.now();
      answer = JSON.parse(KaheraBusiness.queueBackground(JSON.stringify({
        id: batch + '-' + product.id, batch: batch, path: '/business.php?page=products', body: body.toString()
      })));
    }
    status.textContent = answer.error || 'Saved. The change is sent when you are online.';
    saving = false;
    close();
    render();
  };

  window.onBusinessBarcodeScan = function (value) {
    if (editing === null) return;
    form.elements.barcode.value = value;
    dirty = true;
  };
  window.ProductsWorkspace = {
    canScan: function () { return !saving; },
    beforeNavigate: function () { return dirty && !confirm('Leave without saving your changes?'); }
  };
  render();
})();
