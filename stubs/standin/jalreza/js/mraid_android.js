// Stand-in: the page side of com.jalreza's MRAID bridge. It calls the app with alert("adstir://{...}") and keeps
// what the app answers on window.adstir_mraid_connector.
(function () {
  var state = {ready: null, viewable: false, inViewRatio: 0, deviceWidth: 0, deviceHeight: 0};
  function call(name, parameters) {
    alert("adstir://" + JSON.stringify({"function": name, "parameters": parameters || []}));
  }
  window.adstir_mraid = {call: call, state: state};
  window.adstir_mraid_connector = {
    ready: function (info) { state.ready = info; },
    setViewable: function (viewable) { state.viewable = viewable; },
    setInViewRatio: function (ratio) { state.inViewRatio = ratio; },
    setDeviceWidth: function (width) { state.deviceWidth = width; },
    setDeviceHeight: function (height) { state.deviceHeight = height; },
    returnInline1WV: function () {}
  };
  call("useMraid");
  call("init");
})();
