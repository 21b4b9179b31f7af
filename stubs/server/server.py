"""Stand-in for the app's music API server, written from the app's requests (the JSON
bodies its tasks POST), answering from catalogue.json beside this file.

Start: python3 stubs/server/server.py [--port 8089] [--host 127.0.0.1]
POST /api answers the app's methods; GET /media/<file> serves a short generated WAV tone
for every file the catalogue names. Set STUB_SERVER_LOG=1 to log requests.
"""
import argparse
import io
import json
import math
import os
import struct
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

PAGE = 6
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8") as f:
    CAT = json.load(f)
ARTISTS = {a["id"]: a for a in CAT["artists"]}
ALBUMS = {a["id"]: a for a in CAT["albums"]}
SONGS = {s["id"]: s for s in CAT["songs"]}
CATEGORIES = {c["id"]: c for c in CAT["categories"]}
PLAYLISTS = {p["id"]: p for p in CAT["playlists"]}
FILES = [s["file"] for s in CAT["songs"]]


class Refused(Exception):
    """A request the server turns down (error_code "-1")."""


def song(s, base):
    return {"id": s["id"], "title": s["title"], "artist": ARTISTS[s["artist"]]["name"],
            "album": ALBUMS[s["album"]]["name"], "url": base + "/media/" + s["file"]}


def album(a):
    return {"id": a["id"], "name": a["name"], "image_small": a["image_small"],
            "image_large": a["image_large"], "artist": ARTISTS[a["artist"]]["name"]}


def artist(a):
    return {k: a[k] for k in ("id", "name", "image_small", "image_large")}


def item(c):
    return {"id": c["id"], "name": c["name"], "image": c["image"]}


def banner(b, base):
    return {"id": b["id"], "name": b["name"], "artist": ARTISTS[b["artist"]]["name"],
            "genre": b["genre"], "album": ALBUMS[b["album"]]["name"], "duration": b["duration"],
            "songs": [song(SONGS[i], base) for i in b["songs"]]}


def paged(items, page):
    return items[(page - 1) * PAGE:page * PAGE] if page >= 1 else []


def lookup(table, key, what):
    if key not in table:
        raise Refused("unknown %s id: %s" % (what, key))
    return table[key]


def song_matches(s, q):
    return any(q in t.lower() for t in (s["title"], ARTISTS[s["artist"]]["name"], ALBUMS[s["album"]]["name"]))


def album_matches(a, q):
    return q in a["name"].lower() or q in ARTISTS[a["artist"]]["name"].lower()


def search(req, page, base):
    q = unquote(str(req.get("search", ""))).lower()
    found = {"songs": [song(s, base) for s in CAT["songs"] if song_matches(s, q)],
             "albums": [album(a) for a in CAT["albums"] if album_matches(a, q)],
             "artists": [artist(a) for a in CAT["artists"] if q in a["name"].lower()]}
    kind = req.get("type", "")
    if kind == "":
        return {k: v[:PAGE] if page == 1 else [] for k, v in found.items()}
    if kind not in ("song", "album", "artist"):
        raise Refused("unknown search type: %s" % kind)
    key = kind + "s"
    return {key: paged(found[key], page)}


def answer(req, base):
    """The reply lists for one request; raises Refused when the request is turned down."""
    if req.get("api_key") != CAT["api_key"]:
        raise Refused("wrong api_key")
    method, page, ident = req.get("method"), int(req.get("page", 1)), str(req.get("id", ""))
    songs = CAT["songs"]
    if method == "home":
        trending = sorted(songs, key=lambda s: -s["plays"])[:8]
        return {"banners": [banner(b, base) for b in CAT["banners"]],
                "songs": [song(s, base) for s in trending],
                "artists": [artist(a) for a in CAT["artists"][:6]],
                "albums": [album(a) for a in CAT["albums"][:6]]}
    if method == "latest":
        return {"songs": [song(s, base) for s in paged(sorted(songs, key=lambda s: s["added"], reverse=True), page)]}
    if method == "all_songs":
        return {"songs": [song(s, base) for s in paged(songs, page)]}
    if method == "album_list":
        return {"albums": [album(a) for a in paged(CAT["albums"], page)]}
    if method == "artist_list":
        return {"artists": [artist(a) for a in paged(CAT["artists"], page)]}
    if method == "artist_album_list":
        aid = lookup(ARTISTS, str(req.get("artist_id", "")), "artist")["id"]
        return {"albums": [album(a) for a in paged([a for a in CAT["albums"] if a["artist"] == aid], page)]}
    if method == "cat_list":
        return {"categories": [item(c) for c in paged(CAT["categories"], page)]}
    if method == "playlist":
        return {"playlists": [item(p) for p in paged(CAT["playlists"], page)]}
    if method == "song_search":
        return search(req, page, base)
    if method == "cat_songs":
        chosen = [SONGS[i] for i in lookup(CATEGORIES, ident, "category")["songs"]]
    elif method == "playlist_songs":
        chosen = [SONGS[i] for i in lookup(PLAYLISTS, ident, "playlist")["songs"]]
    elif method == "album_songs":
        chosen = [s for s in songs if s["album"] == lookup(ALBUMS, ident, "album")["id"]]
    elif method == "artist_songs":
        chosen = [s for s in songs if s["artist"] == lookup(ARTISTS, ident, "artist")["id"]]
    else:
        raise Refused("unknown method: %s" % method)
    return {"songs": [song(s, base) for s in paged(chosen, page)]}


def tone(index):
    """About one second of PCM 8 kHz mono 16-bit sine, a semitone higher per file."""
    rate, freq = 8000, 220.0 * 2 ** (index / 12.0)
    frames = b"".join(struct.pack("<h", int(9000 * math.sin(2 * math.pi * freq * t / rate)
                                            * min(1.0, t / 400.0, (rate - t) / 400.0)))
                      for t in range(rate))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    """POST /api and GET /media/<file>."""

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path.split("?")[0] != "/api":
            return self.send_error(404)
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
            if not isinstance(req, dict):
                raise ValueError("not an object")
            int(req.get("page", 1))
        except (ValueError, TypeError):
            return self.send_error(400, "malformed body")
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        try:
            reply = dict(status="1", error_code="0", error_message="", **answer(req, "http://" + host))
        except Refused as e:
            reply = {"status": "1", "error_code": "-1", "error_message": str(e)}
        self.send(200, json.dumps(reply).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        name = self.path.split("?")[0][len("/media/"):] if self.path.startswith("/media/") else None
        if name not in FILES:
            return self.send_error(404)
        self.send(200, tone(FILES.index(name)), "audio/wav")

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_SERVER_LOG"):
            BaseHTTPRequestHandler.log_message(self, fmt, *args)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in music API server.")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--host", default="127.0.0.1")
    opts = parser.parse_args()
    try:
        ThreadingHTTPServer((opts.host, opts.port), Handler).serve_forever()
    except KeyboardInterrupt:
        pass
