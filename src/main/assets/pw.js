// Injected into finished http(s) pages of normal tabs: reports sent login forms to QPW.submit,
// focus on a login field to QPW.focus, and lets the app fill a saved login via __qpwFill.
(function () {
  if (window.__qpwFill) return;
  function pwField(root) { return (root || document).querySelector('input[type=password]'); }
  function userField(pw) {
    var all = [].slice.call(document.querySelectorAll('input'));
    var user = null;
    for (var i = 0; i < all.length && all[i] !== pw; i++) {
      var t = (all[i].type || 'text').toLowerCase();
      if (t === 'text' || t === 'email' || t === 'tel') user = all[i];
    }
    return user;
  }
  function set(el, v) {
    if (!el) return;
    el.value = v;
    el.dispatchEvent(new Event('input', { bubbles: true }));
    el.dispatchEvent(new Event('change', { bubbles: true }));
  }
  document.addEventListener('submit', function (e) {
    var pw = pwField(e.target);
    if (!pw || !pw.value) return;
    var user = userField(pw);
    QPW.submit(JSON.stringify({ origin: location.origin, user: user ? user.value : '', pw: pw.value }));
  }, true);
  document.addEventListener('focusin', function (e) {
    var pw = pwField();
    if (pw && (e.target === pw || e.target === userField(pw))) QPW.focus();
  }, true);
  window.__qpwFill = function (user, pass) {
    var pw = pwField();
    if (!pw) return;
    set(userField(pw), user);
    set(pw, pass);
  };
})();
