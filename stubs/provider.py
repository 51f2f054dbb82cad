#!/usr/bin/env python3
"""Stand-in for an IPTV provider (stub): answers what the app calls - an M3U list (get.php and a
plain .m3u path), the Xtream Codes player_api.php login and list actions, an XMLTV guide (plain or
gzip), logo images and the /live/, /movie/, /series/ stream paths - from catalogue.json, on
127.0.0.1. Usage: python3 stubs/provider.py PORT"""
import gzip, io, json, math, os, struct, sys, time, wave, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")))


def tone(seconds=180, rate=8000, hz=400):
    """A plain sine tone as a WAV file, which VLC plays; long enough to stop part-way and resume."""
    period = b"".join(struct.pack("<h", int(8000 * math.sin(i * 2 * math.pi * hz / rate))) for i in range(rate // hz))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
        w.writeframes(period * (seconds * hz))
    return buf.getvalue()


def png(rgb):
    """A 32x32 solid square."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = b"".join(b"\x00" + bytes(rgb) * 32 for _ in range(32))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


MEDIA = tone()
# Account expiry is counted from the day the stand-in started, so every login reports the same date.
DAY = int(time.time()) // 86400 * 86400


class Provider(BaseHTTPRequestHandler):
    def base(self):
        return "http://%s" % self.headers.get("Host", "127.0.0.1")

    def send(self, body, ctype="application/json", code=200):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def account(self, q):
        user, pw = q.get("username", [""])[0], q.get("password", [""])[0]
        return next((a for a in CAT["accounts"] if a["username"] == user and a["password"] == pw), None), user, pw

    def m3u(self, user, pw):
        lines = ['#EXTM3U url-tvg="%s/xmltv.php?username=%s&password=%s"' % (self.base(), user, pw)]
        names = {c["id"]: c["name"] for c in CAT["live_categories"]}
        for ch in CAT["live"]:
            group = ' group-title="%s"' % names[ch["category"]] if ch["category"] else ""
            lines.append('#EXTINF:-1 tvg-id="%s" tvg-logo="%s/logo/%d.png" tvg-chno="%d"%s,%s' % (
                ch["epg"] or "", self.base(), ch["id"], ch["num"], group, ch["name"]))
            lines.append("%s/live/%s/%s/%d.ts" % (self.base(), user, pw, ch["id"]))
        return "\n".join(lines) + "\n"

    def api(self, acc, q):
        action = q.get("action", [""])[0]
        if not action:
            exp = DAY + acc["exp_days"] * 86400
            return {"user_info": {"username": acc["username"], "auth": 1, "status": acc["status"],
                                  "exp_date": str(exp), "active_cons": "0", "max_connections": str(acc["max_connections"])},
                    "server_info": {"url": "127.0.0.1", "port": str(self.server.server_port), "https_port": "",
                                    "server_protocol": "http"}}
        cats = lambda key: [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in CAT[key]]
        if action == "get_live_categories":
            return cats("live_categories")
        if action == "get_vod_categories":
            return cats("movie_categories")
        if action == "get_series_categories":
            return cats("series_categories")
        if action == "get_live_streams":
            return [{"num": c["num"], "name": c["name"], "stream_id": c["id"], "stream_icon": "%s/logo/%d.png" % (self.base(), c["id"]),
                     "epg_channel_id": c["epg"], "category_id": c["category"]} for c in CAT["live"]]
        if action == "get_vod_streams":
            return [{"num": i + 1, "name": m["name"], "stream_id": m["id"], "stream_icon": "%s/logo/%d.png" % (self.base(), m["id"]),
                     "category_id": m["category"], "container_extension": "wav", "rating": m["rating"]} for i, m in enumerate(CAT["movies"])]
        if action == "get_series":
            return [{"num": i + 1, "name": s["name"], "series_id": s["id"], "cover": "%s/logo/%d.png" % (self.base(), s["id"]),
                     "category_id": s["category"], "plot": s["plot"], "rating": "8"} for i, s in enumerate(CAT["series"])]
        if action == "get_vod_info":
            m = next((m for m in CAT["movies"] if str(m["id"]) == q.get("vod_id", [""])[0]), None)
            if m is None:
                return {"info": [], "movie_data": {}}
            return {"info": {"plot": m["plot"], "genre": m["genre"], "releasedate": m["year"] + "-01-01", "duration": m["duration"],
                             "cast": m["cast"], "director": m["director"], "movie_image": "%s/logo/%d.png" % (self.base(), m["id"]),
                             "rating": m["rating"]},
                    "movie_data": {"stream_id": m["id"], "name": m["name"], "container_extension": "wav"}}
        if action == "get_series_info":
            s = next((s for s in CAT["series"] if str(s["id"]) == q.get("series_id", [""])[0]), None)
            if s is None:
                return {"info": [], "episodes": {}}
            return {"info": {"name": s["name"], "plot": s["plot"], "cover": "%s/logo/%d.png" % (self.base(), s["id"])},
                    "episodes": {season: [{"id": str(e["id"]), "episode_num": e["num"], "title": e["title"],
                                           "container_extension": "wav", "season": int(season)} for e in eps]
                                 for season, eps in s["seasons"].items()}}
        return None

    def xmltv(self):
        stamp = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
        now = int(time.time())  # programmes are placed relative to the time of the request
        out = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
        for ch in CAT["live"]:
            if ch["epg"]:
                out.append('<channel id="%s"><display-name>%s</display-name></channel>' % (ch["epg"], ch["name"]))
        for p in CAT["programmes"]:
            s = now + p["start_min"] * 60
            out.append('<programme start="%s" stop="%s" channel="%s"><title>%s</title><desc>%s</desc></programme>' % (
                stamp(s), stamp(s + p["minutes"] * 60), p["channel"], p["title"], p["desc"]))
        return "\n".join(out + ["</tv>"]).encode()

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        path = url.path
        if path == "/playlist.m3u":
            return self.send(self.m3u("demo", "demo"), "audio/x-mpegurl")
        if path.startswith("/logo/") and path.endswith(".png"):
            return self.send(png((0x21, 0x96, 0xF3)), "image/png")
        if path.split("/")[1:2] and path.split("/")[1] in ("live", "movie", "series"):
            parts = path.split("/")
            acc = next((a for a in CAT["accounts"] if len(parts) == 5 and a["username"] == parts[2] and a["password"] == parts[3]), None)
            return self.send(MEDIA, "audio/wav") if acc else self.send("not found", "text/plain", 404)
        if path in ("/get.php", "/player_api.php", "/xmltv.php", "/xmltv.xml.gz"):
            acc, user, pw = self.account(q)
            if path == "/player_api.php":
                if acc is None:
                    return self.send({"user_info": {"auth": 0}})
                body = self.api(acc, q)
                return self.send(body) if body is not None else self.send("unknown action", "text/plain", 404)
            if acc is None:
                return self.send("forbidden", "text/plain", 403)
            if path == "/get.php":
                if q.get("type", ["m3u_plus"])[0] not in ("m3u", "m3u_plus"):
                    return self.send("unknown list type", "text/plain", 404)
                return self.send(self.m3u(user, pw), "audio/x-mpegurl")
            if path == "/xmltv.php":
                return self.send(self.xmltv(), "application/xml")
            return self.send(gzip.compress(self.xmltv()), "application/gzip")
        return self.send("not found", "text/plain", 404)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Provider).serve_forever()
