// Run once at start, before the first page. Its variables and functions are the globals of the pages.
var greeting = "started";
var visits = 0;

// an element reports an error: show it in the page's "status" label
function errorCallback(message, code, detail) {
    ui.status.text = "Error " + code + ": " + message;
}

// every key while the request of sync.send("keyHook") runs (its events come here too)
function keyHook(keyCode, gameAction, x, y) {
    ui.status.text = "Key " + keyCode;
}
