window.hybridBridge = {
    download: function () { CcJs.toCCplay(); }
};
