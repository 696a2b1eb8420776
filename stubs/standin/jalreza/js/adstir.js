// Stand-in: the ad tag of com.jalreza's MRAID page. It shows a plain banner for adstir_vars' spot; a tap opens the
// advertised app's store page through the bridge, and the close mark closes the ad.
(function () {
  var lp = "https://play.google.com/store/apps/details?id=com.example.puzzlequest";
  var banner = document.createElement("div");
  banner.style.cssText = "position:relative;height:50px;line-height:50px;background:#1565c0;color:#fff;font:bold 16px sans-serif";
  banner.textContent = "Puzzle Quest - spot " + window.adstir_vars.ad_spot;
  banner.onclick = function () { window.adstir_mraid.call("openBrowser", [lp]); };
  var close = document.createElement("span");
  close.textContent = "\u00d7";
  close.style.cssText = "position:absolute;right:8px;top:0";
  close.onclick = function (event) { event.stopPropagation(); window.adstir_mraid.call("closeWebView"); };
  banner.appendChild(close);
  document.body.appendChild(banner);
})();
