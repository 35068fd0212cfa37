#!/usr/bin/env python3
"""Stand-in for the app's servers (api/, the POI service under /poi, the tile service under /tiles/),
Python 3 standard library only. Each answer is computed from the request and data.json beside it.
Run: python3 stubs/server.py [port], default 8765 (the port in src/main/res/values/strings.xml)."""
import json, os, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
accounts = {}  # sign-in account -> userId
allowed = {}  # userId -> region answers left


def inside(lon, lat, ring):
    """Point in polygon by ray casting; ring holds [lon, lat] points."""
    hit = False
    for (x1, y1), (x2, y2) in zip(ring, ring[1:] + ring[:1]):
        if (y1 > lat) != (y2 > lat) and lon < x1 + (lat - y1) * (x2 - x1) / (y2 - y1):
            hit = not hit
    return hit


def region_answer(q, region, reason):
    user = q.get("userId")
    if user not in allowed:
        return {"status": "error", "reason": "Unknown user, please log in again"}
    if allowed[user] <= 0:
        return {"status": "error", "reason": "Allowed limit reached"}
    if region is None:
        return {"status": "error", "reason": reason}
    allowed[user] -= 1
    return dict(region, status="ok", allowed_count=allowed[user])


def search_zipcode(q):
    region = next((r for r in DATA["regions"] if r["zipcode"] == q.get("zipcode")), None)
    return region_answer(q, region, "No region has this zip code")


def check_all_regions(q):
    lon, lat = float(q["lon"]), float(q["lat"])
    region = next((r for r in DATA["regions"]
                   if any(inside(lon, lat, polygon[0]) for polygon in r["geojson"]["coordinates"])), None)
    return region_answer(q, region, "This place is outside every zip code region")


def login(q):
    if not q.get("fbId"):
        return {"status": "error", "reason": "No account"}
    if q["fbId"] not in accounts:
        accounts[q["fbId"]] = len(accounts) + 1
        allowed[str(accounts[q["fbId"]])] = DATA["allowance"]
    return {"status": "ok", "userId": accounts[q["fbId"]]}


def found(kind, q):
    name = q.get("name", "").lower()
    return next((p for p in DATA[kind] if name and name in p["name"].lower()), None)


def search_poi(q):
    place = found("places", q)
    if place is None:
        return {"status": "error", "reason": "No place has this name"}
    return {"status": "ok", "data": {"name": place["name"], "type": place["type"],
                                     "data": {"type": "Point", "coordinates": place["point"]}}}


def search_address(q):
    address = found("addresses", q)
    if address is None:
        return {"status": "error", "reason": "Found no zip code, place or address for this search"}
    return {"status": "ok", "data": {"name": address["name"], "type": address["type"],
                                     "coordinates": address["point"]}}


def get_road_sign(q):
    return [s for s in DATA["road_signs"] if float(q["s"]) <= s["lat"] <= float(q["n"])
            and float(q["w"]) <= s["lon"] <= float(q["e"])]


def get_pois(q):
    west, east = sorted((float(q["left"]), float(q["right"])))
    return [{"name": p["name"], "layer": p["type"], "data": {"type": "Point", "coordinates": p["point"]}}
            for p in DATA["places"] if float(q["bottom"]) <= p["point"][1] <= float(q["top"])
            and west <= p["point"][0] <= east]


def tile(size):
    """A plain light PNG tile of size x size pixels."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    pixels = b"".join(b"\0" + b"\xf2\xef\xe9" * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(pixels)) + chunk(b"IEND", b""))


ROUTES = {"/api/search-zipcode": search_zipcode, "/api/check-all-regions": check_all_regions,
          "/api/check-user-allowed-limit": lambda q: {"allowed_count": allowed.get(q.get("userId"), 0)},
          "/api/get-road-sign": get_road_sign, "/api/login": login,
          "app/search-poi": search_poi, "app/search-address": search_address, "app/get-pois": get_pois}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {key: values[0] for key, values in parse_qs(url.query).items()}
        if url.path.startswith("/tiles"):
            return self.answer(tile(int(q.get("size", 256))), "image/png")
        route = ROUTES.get(q.get("r") if url.path.startswith("/poi") else url.path)
        if route is None:
            return self.send_error(404)
        self.answer(json.dumps(route(q)).encode(), "application/json")

    def answer(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
