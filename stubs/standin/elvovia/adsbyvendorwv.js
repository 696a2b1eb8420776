/*
 * Stand-in: the com.elvovia.ad (Five) ad network's script for ad pages in an app's WebView. It talks to the SDK by
 * requesting /_/_fivewv_/_<url-encoded JSON>, whose "_" names the message: 1 environment, 2 log, 3 ad, 4 beacon,
 * 5 error, 6 ping, 7 a cached file (the ad's "rs" give their URLs), 8 release.
 */
(function () {
  function url(message) {
    return '/_/_fivewv_/_' + encodeURIComponent(JSON.stringify(message));
  }
  function send(message) {
    return fetch(url(message)).then(function (response) { return response.text(); })
      .then(function (text) { return text ? JSON.parse(text) : {}; });
  }
  function fail(error) {
    send({ _: 5, m: String(error) });
  }
  function show(slot, env) {
    var format = Number(slot.getAttribute('data-format'));
    var name = slot.getAttribute('data-slot');
    send({ _: 2, m: 'ad request ' + env.adRequest });
    send({ _: 3, af: format, sl: name }).then(function (reply) {
      if (reply.errorCode) {
        send({ _: 2, m: 'no ad for ' + name + ': ' + reply.errorCode });
        return;
      }
      var source = {};
      reply.rs.forEach(function (resource) { source[resource.r.src] = resource.s.src; });
      var video = document.createElement('video');
      video.src = source[reply.ad.m];
      video.poster = source[reply.ad.pi] || '';
      video.muted = true;
      video.style.width = '100%';
      slot.appendChild(video);
      var ping = new Image();
      ping.src = url({ _: 6 });
      var shown = 0;
      var timer = setInterval(function () {
        if (!window.five__document_viewable) {
          video.pause();
          return;
        }
        video.play();
        if (!shown) {
          shown = Date.now();
          send({ _: 4, t: 1, sl: name, af: format, iid: reply.iid, v: 1, its: shown, pt: 0 });
        }
      }, 200);
      video.addEventListener('click', function () {
        send({ _: 4, t: 3, sl: name, af: format, iid: reply.iid, v: 1, its: shown, pt: Math.round(video.currentTime * 1000) });
      });
      video.addEventListener('ended', function () {
        send({ _: 4, t: 2, sl: name, af: format, iid: reply.iid, v: 1, its: shown, pt: Math.round(video.duration * 1000) });
      });
      window.addEventListener('pagehide', function () {
        clearInterval(timer);
        send({ _: 8, iid: reply.iid });
      });
    }).catch(fail);
  }
  document.addEventListener('DOMContentLoaded', function () {
    send({ _: 1 }).then(function (env) {
      document.querySelectorAll('.five-ad').forEach(function (slot) { show(slot, env); });
    }).catch(fail);
  });
})();
