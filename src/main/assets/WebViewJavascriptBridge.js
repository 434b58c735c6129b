// The page side of the app's JS bridge (so.dian.framework.web.BridgeWebView puts it into each page
// when the page has loaded). The page gets window.WebViewJavascriptBridge:
//   callHandler(name, data, callback)  calls the app's handler; callback(answer) gets its answer
//   registerHandler(name, handler)     handler(data, respond) answers the app's callHandler(name)
//   init(handler) / send(data, callback)  the default handler, and a call without a name
// and the event "WebViewJavascriptBridgeReady" on document once it is there.
// Messages travel as JSON: {handlerName, data, callbackId} and the answer {responseId, responseData}.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var callbacks = {};
    var defaultHandler = null;
    var uniqueId = 0;

    function postMessage(message, callback) {
        if (callback) {
            var callbackId = 'page_' + (++uniqueId) + '_' + new Date().getTime();
            callbacks[callbackId] = callback;
            message.callbackId = callbackId;
        }
        window.NativeBridge.postMessage(JSON.stringify(message));
    }

    function handleMessageFromNative(message) {
        if (message.responseId) {
            var callback = callbacks[message.responseId];
            delete callbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
            }
            return;
        }
        var handler = message.handlerName ? handlers[message.handlerName] : defaultHandler;
        if (!handler) {
            return;
        }
        handler(message.data, function (responseData) {
            if (message.callbackId) {
                if (typeof responseData !== 'string' && responseData !== undefined && responseData !== null) {
                    responseData = JSON.stringify(responseData);
                }
                postMessage({responseId: message.callbackId, responseData: responseData});
            }
        });
    }

    window.WebViewJavascriptBridge = {
        init: function (handler) {
            defaultHandler = handler;
        },
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        callHandler: function (name, data, callback) {
            postMessage({handlerName: name, data: data}, callback);
        },
        send: function (data, callback) {
            postMessage({data: data}, callback);
        },
        _handleMessageFromNative: handleMessageFromNative
    };

    var event = document.createEvent('Events');
    event.initEvent('WebViewJavascriptBridgeReady');
    event.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(event);
})();
