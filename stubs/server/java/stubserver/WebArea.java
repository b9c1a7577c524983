package stubserver;

/**
 * The web pages the menus and screens open (web/<app id>/<key> and web/<app id>): a plain page
 * naming the function, which asks the app for the member token through the bridge and shows
 * whether the member is logged in; a page opened with the token in the request shows it too.
 */
class WebArea {

    WebArea(StubServer server) {
        server.route("/web/", req -> {
            String name = req.path.substring("/web/".length());
            String token = req.params.getOrDefault("TOKEN", "");
            return StubServer.Reply.text("text/html", page(name,
                    "<p id='who'>" + (token.isEmpty() ? "" : "會員：" + esc(token.substring(1, Math.max(1, token.indexOf(' '))))) + "</p>"
                            + "<script>GET_TOKEN('shown');function shown(t){if(t)who.textContent='已登入';"
                            + "else who.textContent='未登入';}</script>"));
        });
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
