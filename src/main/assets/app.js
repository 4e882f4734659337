// La pagina di Mailo: parla con il lato Java solo attraverso Posta.call(id, metodo, argomenti),
// e riceve le risposte in posta.done(id, {ok: ...} | {error: "..."}).
var posta = (function () {
  var seq = 0, waiting = {};
  var accounts = [], folders = [], acct = null, folder = 'INBOX', page = 0, msg = null;
  var picked = [], forward = null, fwdNames = [], reply = {};
  var ACCT_KEYS = ['label', 'email', 'displayName', 'user', 'pass', 'protocol', 'inHost', 'inPort',
    'inSecurity', 'smtpHost', 'smtpPort', 'smtpSecurity', 'smtpUser', 'smtpPass'];
  var editing = null;

  function $(id) { return document.getElementById(id); }

  function call(method, args) {
    return new Promise(function (ok, ko) {
      var id = String(++seq);
      waiting[id] = { ok: ok, ko: ko };
      Posta.call(id, method, JSON.stringify(args || {}));
    });
  }

  function done(id, r) {
    var w = waiting[id];
    delete waiting[id];
    if (!w) return;
    if (r.error !== undefined) w.ko(r.error); else w.ok(r.ok);
  }

  function say(t) { $('status').textContent = t || ''; }
  function fail(e) { say('Errore: ' + e); }

  function show(view) {
    ['vList', 'vRead', 'vCompose', 'vAccount', 'vSettings'].forEach(function (v) {
      $(v).classList.toggle('hidden', v !== view);
    });
  }

  function options(sel, list, value) {
    sel.innerHTML = '';
    list.forEach(function (o) {
      var op = document.createElement('option');
      op.value = o[0]; op.textContent = o[1];
      sel.appendChild(op);
    });
    if (value !== undefined) sel.value = value;
  }

  function start() {
    call('accounts').then(function (list) {
      accounts = list;
      options($('acct'), list.map(function (a) { return [a.id, a.label || a.email]; }));
      if (!list.length) { editAccount(null); return; }
      selectAccount(acct && list.some(function (a) { return a.id === acct; }) ? acct : list[0].id);
    }, fail);
  }

  function selectAccount(id) {
    acct = id;
    $('acct').value = id;
    call('folders', { acct: id }).then(function (list) {
      folders = list;
      options($('folder'), list.map(function (f) {
        return [f.full, f.name + (f.unread > 0 ? ' (' + f.unread + ')' : '')];
      }));
      options($('moveTo'), [['', 'Sposta in…']].concat(list.map(function (f) { return [f.full, f.name]; })));
      openFolder(list.length ? list[0].full : 'INBOX');
    }, fail);
  }

  function role(full) {
    var f = folders.filter(function (x) { return x.full === full; })[0];
    return f ? f.role : '';
  }

  function openFolder(full) {
    folder = full;
    $('folder').value = full;
    $('bEmpty').classList.toggle('hidden', role(full) !== 'trash' && role(full) !== 'junk');
    page = 0;
    $('rows').innerHTML = '';
    loadList();
  }

  function loadList() {
    show('vList');
    call('list', { acct: acct, folder: folder, page: page, query: $('query').value }).then(function (r) {
      r.items.forEach(function (m) {
        var d = document.createElement('div');
        d.className = 'row' + (m.seen ? '' : ' unread');
        var when = document.createElement('small');
        when.textContent = m.date ? new Date(m.date).toLocaleString('it-IT') : '';
        d.appendChild(when);
        d.appendChild(document.createTextNode((m.flagged ? '★ ' : '') + (m.att ? '📎 ' : '')
          + m.from + ' — ' + m.subject));
        d.onclick = function () { read(m); };
        $('rows').appendChild(d);
      });
      if (!r.items.length && page === 0) $('rows').textContent = 'Nessun messaggio';
      $('bMore').classList.toggle('hidden', !r.more);
    }, fail);
  }

  function names(list) {
    return list.map(function (a) { return a.name === a.email ? a.email : a.name + ' <' + a.email + '>'; }).join(', ');
  }

  function read(row) {
    call('read', { acct: row.acct, folder: row.folder, uid: row.uid }).then(function (m) {
      msg = m;
      show('vRead');
      $('rSubject').textContent = m.subject;
      $('rFrom').textContent = m.from + (m.fromEmail && m.fromEmail !== m.from ? ' <' + m.fromEmail + '>' : '');
      $('rTo').textContent = names(m.toList);
      $('rCc').textContent = names(m.ccList);
      $('rCcLine').classList.toggle('hidden', !m.ccList.length);
      $('rDate').textContent = m.date ? new Date(m.date).toLocaleString('it-IT') : '';
      $('bStar').textContent = m.flagged ? 'Togli stella' : 'Stella';
      $('rBody').srcdoc = '<style>.plain { white-space: pre-wrap; }</style>' + m.html;
      $('rAtts').innerHTML = '';
      m.attachments.forEach(function (a) {
        var b = document.createElement('button');
        b.textContent = 'Salva ' + a.name;
        b.onclick = function () {
          call('saveAttachment', { acct: m.acct, folder: m.folder, uid: m.uid, part: a.id })
            .then(function () { say('Salvato in Download/Mailo: ' + a.name); }, fail);
        };
        $('rAtts').appendChild(b);
      });
    }, fail);
  }

  // I link del messaggio: mailto apre lo Scrivi, gli altri si aprono fuori dall'app.
  $('rBody').onload = function () {
    var doc = $('rBody').contentDocument;
    if (!doc) return;
    doc.addEventListener('click', function (e) {
      var a = e.target.closest && e.target.closest('a[href]');
      if (!a) return;
      e.preventDefault();
      var href = a.getAttribute('href');
      if (/^mailto:/i.test(href)) compose({ to: decodeURIComponent(href.slice(7).split('?')[0]) });
      else call('openLink', { url: a.href }).catch(fail);
    });
  };

  function act(method, extra, after) {
    var args = { acct: msg.acct, folder: msg.folder, uids: [msg.uid] };
    for (var k in extra) args[k] = extra[k];
    call(method, args).then(after || function () { openFolder(folder); }, fail);
  }

  function compose(pre) {
    pre = pre || {};
    show('vCompose');
    options($('cFrom'), accounts.map(function (a) { return [a.id, a.email]; }), pre.acct || acct);
    $('cTo').value = pre.to || ''; $('cCc').value = pre.cc || ''; $('cBcc').value = '';
    $('cSubject').value = pre.subject || ''; $('cBody').value = pre.body || '';
    reply = pre.reply || {};
    forward = pre.forward || null;
    fwdNames = pre.forwardNames || [];
    picked = [];
    drawPicked();
  }

  function drawPicked() {
    $('cAtts').textContent = fwdNames.concat(picked.map(function (f) { return f.name; })).join(', ');
  }

  function quote(m) {
    return '\n\n' + m.from + ' ha scritto:\n' + m.text.split('\n').map(function (l) { return '> ' + l; }).join('\n');
  }

  function answer(all) {
    var m = msg;
    var me = (accounts.filter(function (a) { return a.id === m.acct; })[0] || {}).email;
    var to = m.replyTo.length ? m.replyTo.map(function (a) { return a.email; }) : [m.fromEmail];
    var cc = [];
    if (all) {
      m.toList.concat(m.ccList).forEach(function (a) {
        if (a.email !== me && to.indexOf(a.email) < 0 && cc.indexOf(a.email) < 0) cc.push(a.email);
      });
    }
    compose({
      acct: m.acct, to: to.join(', '), cc: cc.join(', '),
      subject: /^re:/i.test(m.subject) ? m.subject : 'Re: ' + m.subject, body: quote(m),
      reply: { inReplyTo: m.messageId, references: m.references, replyOf: { folder: m.folder, uid: m.uid } }
    });
  }

  function editAccount(a) {
    editing = a;
    show('vAccount');
    ACCT_KEYS.forEach(function (k) {
      $('a_' + k).value = a && a[k] !== undefined ? a[k] : '';
    });
    if (!a) { $('a_protocol').value = 'imap'; $('a_inSecurity').value = 'ssl'; $('a_smtpSecurity').value = 'ssl'; }
    $('bRemoveAcct').classList.toggle('hidden', !a);
  }

  function formAccount() {
    var a = { id: editing ? editing.id : '' };
    ACCT_KEYS.forEach(function (k) { a[k] = $('a_' + k).value.trim(); });
    ['inPort', 'smtpPort'].forEach(function (k) { if (a[k]) a[k] = parseInt(a[k], 10); else delete a[k]; });
    if (!a.id) delete a.id;
    return a;
  }

  $('acct').onchange = function () { selectAccount(this.value); };
  $('folder').onchange = function () { openFolder(this.value); };
  $('query').onchange = function () { openFolder(folder); };
  $('bMore').onclick = function () { page++; loadList(); };
  $('bCompose').onclick = function () { compose(); };
  $('bEmpty').onclick = function () {
    call('emptyFolder', { acct: acct, folder: folder }).then(function (n) {
      say('Messaggi eliminati: ' + n); openFolder(folder);
    }, fail);
  };
  $('bAccount').onclick = function () {
    editAccount(accounts.filter(function (a) { return a.id === acct; })[0] || null);
  };
  $('bNewAcct').onclick = function () { editAccount(null); };
  $('bTest').onclick = function () {
    say('Prova in corso…');
    call('test', { account: formAccount() }).then(say, fail);
  };
  $('bSaveAcct').onclick = function () {
    call('saveAccount', { account: formAccount() }).then(function (id) {
      acct = id; say('Account salvato'); start();
    }, fail);
  };
  $('bRemoveAcct').onclick = function () {
    call('removeAccount', { id: editing.id }).then(function () { acct = null; say('Account eliminato'); start(); }, fail);
  };
  $('bSettings').onclick = function () {
    call('settings').then(function (s) {
      show('vSettings');
      $('s_notify').checked = s.notify !== false;
      $('s_notifyEvery').value = s.notifyEvery || 15;
      $('s_notifyPreview').checked = s.notifyPreview !== false;
      $('s_push').checked = !!s.push;
      $('s_updateUrl').value = s.updateUrl || '';
    }, fail);
  };
  $('bSaveSettings').onclick = function () {
    call('saveSettings', { settings: {
      notify: $('s_notify').checked, notifyEvery: parseInt($('s_notifyEvery').value, 10) || 15,
      notifyPreview: $('s_notifyPreview').checked, push: $('s_push').checked,
      updateUrl: $('s_updateUrl').value.trim()
    } }).then(function () { say('Impostazioni salvate'); }, fail);
  };
  $('bReply').onclick = function () { answer(false); };
  $('bReplyAll').onclick = function () { answer(true); };
  $('bForward').onclick = function () {
    var m = msg;
    compose({
      acct: m.acct, subject: 'Fwd: ' + m.subject, body: quote(m),
      forward: { acct: m.acct, folder: m.folder, uid: m.uid, parts: m.attachments.map(function (a) { return a.id; }) },
      forwardNames: m.attachments.map(function (a) { return a.name; })
    });
  };
  $('bUnread').onclick = function () { act('flag', { kind: 'seen', value: false }); };
  $('bStar').onclick = function () {
    act('flag', { kind: 'flagged', value: !msg.flagged }, function () {
      msg.flagged = !msg.flagged; $('bStar').textContent = msg.flagged ? 'Togli stella' : 'Stella';
    });
  };
  $('bArchive').onclick = function () { act('archive', {}); };
  $('bDelete').onclick = function () { act('delete', {}); };
  $('moveTo').onchange = function () { if (this.value) act('move', { target: this.value }); };
  $('bPick').onclick = function () {
    call('pick').then(function (files) { picked = picked.concat(files); drawPicked(); }, fail);
  };
  $('bSend').onclick = function () {
    var m = { to: $('cTo').value, cc: $('cCc').value, bcc: $('cBcc').value,
      subject: $('cSubject').value, body: $('cBody').value,
      attachments: picked.map(function (f) { return { uri: f.uri, name: f.name }; }) };
    for (var k in reply) m[k] = reply[k];
    if (forward) m.forward = forward;
    say('Invio…');
    call('send', { acct: $('cFrom').value, message: m }).then(function () {
      say('Messaggio inviato'); openFolder(folder);
    }, fail);
  };

  start();
  return { done: done };
})();
