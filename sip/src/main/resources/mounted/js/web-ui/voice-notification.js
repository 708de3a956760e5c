// Manage Scripts page for SIP voice notification call scripts.
const API = '/data/api/v1/resources/com.garvozo.sip-notification/script-settings';
const LOCALES = '/data/sip/call-scripts/available-locales';
const FIELDS = ['greeting', 'challenge', 'nonChallenge', 'invalidPin', 'summary', 'activeMessage',
  'clearMessage', 'option1', 'ackConf', 'option2', 'ignoreConf', 'option3', 'closing'];

function el(tag, attrs, ...children) {
  const e = document.createElement(tag);
  for (const [k, v] of Object.entries(attrs || {})) {
    if (k === 'text') e.textContent = v;
    else if (k.startsWith('on')) e.addEventListener(k.slice(2), v);
    else e.setAttribute(k, v);
  }
  for (const c of children) if (c) e.append(c);
  return e;
}

async function request(method, url, body) {
  const res = await fetch(url, {method, body: body === undefined ? undefined : JSON.stringify(body)});
  const text = await res.text();
  let data = null;
  try { data = JSON.parse(text); } catch (e) { }
  if (!res.ok) {
    const msgs = [...((data && data.messages) || [])];
    for (const [f, list] of Object.entries((data && data.fieldMessages) || {})) for (const m of list) msgs.push(f + ': ' + m);
    throw new Error(msgs.join('\n') || method + ' ' + url + ' failed: ' + res.status);
  }
  return data;
}

export function ManageScriptsPage(container) {
  const error = el('div', {class: 'error', role: 'alert', style: 'white-space: pre-line'});
  const list = el('div', {class: 'scripts'});
  const select = el('select', {name: 'available-locale', 'data-field': 'available-locale'});
  const localeInput = el('input', {type: 'text', name: 'new-locale', 'data-field': 'new-locale', placeholder: 'e.g. de_DE'});
  const addButton = el('button', {type: 'button', name: 'add', text: 'Add', onclick: add});
  error.hidden = true;

  container.replaceChildren(
    el('h1', {text: 'Manage Scripts'}),
    error,
    list,
    el('section', {class: 'add-script'},
      el('h2', {text: 'Add script'}), select, ' ', localeInput, ' ', addButton));

  function showError(e) {
    error.textContent = e ? (e.message || String(e)) : '';
    error.hidden = !e;
  }

  async function run(action) {
    try {
      await action();
      showError(null);
      await load();
    } catch (e) {
      showError(e);
    }
  }

  function scriptBlock(script) {
    const config = script.config || {};
    const voice = el('input', {type: 'text', name: 'voice', 'data-field': 'voice'});
    voice.value = config.voice == null ? '' : config.voice;
    const areas = {};
    const rows = FIELDS.map(f => {
      areas[f] = el('textarea', {name: f, 'data-field': f, rows: '2', cols: '60'});
      areas[f].value = config[f] == null ? '' : config[f];
      return el('label', {style: 'display: block'}, el('div', {text: f}), areas[f]);
    });
    const save = () => run(() => {
      const updated = Object.assign({}, config, {voice: voice.value.trim() || null});
      for (const f of FIELDS) updated[f] = areas[f].value;
      return request('PUT', API + '/' + encodeURIComponent(script.name), {config: updated});
    });
    const remove = () => run(() => request('DELETE', API + '/' + encodeURIComponent(script.name)));
    const desc = script.localeDescription && script.localeDescription.displayName;
    return el('form', {'data-script': script.name, class: 'script', onsubmit: e => { e.preventDefault(); save(); }},
      el('h2', {text: script.name + (desc ? ' - ' + desc : '')}),
      el('label', {style: 'display: block'}, el('div', {text: 'voice'}), voice),
      ...rows,
      el('button', {type: 'submit', name: 'save', text: 'Save'}), ' ',
      el('button', {type: 'button', name: 'delete', text: 'Delete', onclick: remove}));
  }

  async function load() {
    const [scripts, locales] = await Promise.all([request('GET', API), request('GET', LOCALES)]);
    list.replaceChildren(...(scripts || []).map(scriptBlock));
    select.replaceChildren(...(locales || []).map(l => el('option', {value: l, text: l})));
  }

  function add() {
    const locale = localeInput.value.trim() || select.value;
    if (!locale) return showError(new Error('Choose or enter a locale'));
    run(async () => {
      await request('POST', API, {name: locale, config: {locale}});
      localeInput.value = '';
    });
  }

  load().catch(showError);
}
