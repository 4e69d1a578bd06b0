#!/usr/bin/env python3
"""Stand-in for the Lantavan back end, which cannot be had.

A small replacement of the services the app calls (configuration, routes,
partner requesters, city autocompletion, city from location, redirection,
marketplace login / password / user info). Every answer is computed from the
request and from data.json beside this file, in the JSON shapes that
com.lantavan.lantavan.connect.JSONParser reads.

Start:  python3 stubs/api/server.py   (127.0.0.1, port $LANTAVAN_API_PORT, default 8631)
Python 3 standard library only.
"""
import json
import math
import os
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(os.environ.get("LANTAVAN_API_PORT", "8631"))
BASE = "http://127.0.0.1:%d" % PORT

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

CITIES = {c["id"]: c for c in DATA["cities"]}
STATIONS = {s["id"]: s for s in DATA["stations"]}
PARTNERS = {p["id"]: p for p in DATA["partners"]}
COMPANIES = {c["id"]: c for c in DATA["companies"]}
COUNTRIES = {c["id"]: c for c in DATA["countries"]}


def legs():
    """Each route of the data, both ways, as (from station, to station, route)."""
    for r in DATA["routes"]:
        yield STATIONS[r["from"]], STATIONS[r["to"]], r
        yield STATIONS[r["to"]], STATIONS[r["from"]], r


def station_types(city_id):
    return sorted({s["type"] for s in DATA["stations"] if s["city_id"] == city_id})


def city_item(city):
    """{"city":{...},"country":{...}} as parseCitiesAutocomplete / parseCityFromGeoloc read it."""
    return {"city": {"id": city["id"], "name": city["name"], "station_types_id": station_types(city["id"])},
            "country": {"id": city["country_id"]}}


def market_of(city):
    return COUNTRIES[city["country_id"]]["code"]


def conf():
    s = DATA["settings"]
    v = DATA["versioning"]
    vtype = v["type"]
    c = {}
    for name, service in (("routes", "routes.php"), ("requester", "requester.php"),
                          ("city_from_location", "city_from_geoloc.php"), ("autocompletion", "autocompletion.php"),
                          ("login", "login.php"), ("send_password", "send_password.php"),
                          ("user_info", "user_info.php"), ("redirect", "redirect.php")):
        c[name + "_endpoint"] = BASE
        c[name + "_service_name"] = service
    for name in ("routes", "requester", "user_info"):
        c[name + "_cache_ttl_in_seconds"] = s["cache_ttl_in_seconds"]
        c[name + "_timeout_in_seconds"] = s["timeout_in_seconds"]
    c.update({k: float(x) for k, x in DATA["rates"].items()})
    c["prompt_user_review_enabled"] = s["prompt_user_review_enabled"]
    c["redirect_hosts"] = ["127.0.0.1:%d/redirect.php" % PORT]
    c["partners_whitelist"] = {}
    for market, m in DATA["markets"].items():
        if m["blog"]:
            c["blog_url" + market] = "%s/blog/%s" % (BASE, market)
        c["cgu_url" + market] = "%s/cgu/%s" % (BASE, market)
        c["partners_whitelist"][market] = m["partners"]
    c["type"] = vtype
    c["title"] = v["title"][vtype]
    for k in ("message", "dismiss_button_label", "action_button_label", "action_url"):
        c[k] = v[k]
    return c


def route_json(dep, arr, r):
    def end(st):
        city = CITIES[st["city_id"]]
        return {"city": {"id": city["id"], "name": city["name"], "latitude": city["latitude"], "longitude": city["longitude"]},
                "station": {"id": st["id"], "name": st["name"], "city_id": city["id"], "latitude": city["latitude"],
                            "longitude": city["longitude"], "search_code": st["search_code"]}}
    return {"from": end(dep), "to": end(arr), "partner": PARTNERS[r["partner"]],
            "company": COMPANIES[r["company"]], "type": r["type"]}


def routes(q):
    start, end = int(q["city_start_id"]), int(q["city_end_id"])
    found = [route_json(d, a, r) for d, a, r in legs() if d["city_id"] == start and a["city_id"] == end]
    return sorted(found, key=lambda x: x["type"])


def requester(q):
    partner, dep_city, arr_city = int(q["partenaire_id"]), int(q["ville_dep_id"]), int(q["ville_arr_id"])
    if q.get("departure_date"):
        day = datetime.strptime(q["departure_date"], "%Y-%m-%d")
    else:
        day = datetime.fromtimestamp(int(q["timestamp_aller"]))
    day = day.replace(hour=0, minute=0, second=0, microsecond=0)
    offers = []
    for dep, arr, r in legs():
        if r["partner"] != partner or dep["city_id"] != dep_city or arr["city_id"] != arr_city:
            continue
        # the route's stations, when the app names them
        if q.get("from_code", dep["search_code"]) != dep["search_code"] or q.get("to_code", arr["search_code"]) != arr["search_code"]:
            continue
        for hhmm in r["timetable"]:
            h, m = hhmm.split(":")
            start = day + timedelta(hours=int(h), minutes=int(m))
            offer = {
                "depature_date": start.strftime("%Y-%m-%d %H:%M:%S"),
                "arrival_date": (start + timedelta(seconds=r["duration"])).strftime("%Y-%m-%d %H:%M:%S"),
                "type_id": r["type"],
                "currency": r["currency"],
                "price": r["price"],
                "duration": r["duration"],
                "deepLink": "%s/partner/%d/offer/%d/%d/%s/%s" % (BASE, partner, dep["id"], arr["id"], day.strftime("%Y-%m-%d"), h + m),
                "partner_name": PARTNERS[partner]["name"],
                "carrier_id": r["company"],
                "carrier_real_name": COMPANIES[r["company"]]["name"],
                "departure_name": dep["name"],
                "arrival_name": arr["name"],
            }
            if partner == 36:
                offer["is_new"] = 1 if hhmm in r.get("new", []) else 0
                offer["is_premium"] = 1 if hhmm in r.get("premium", []) else 0
            offers.append(offer)
    return offers


def autocompletion(q):
    text = q.get("search", "").strip().lower()
    market = q.get("market", "")
    cities = list(CITIES.values())
    if q.get("city_start_id"):
        start = int(q["city_start_id"])
        reachable = {a["city_id"] for d, a, r in legs() if d["city_id"] == start}
        cities = [c for c in cities if c["id"] in reachable]
    cities = [c for c in cities if c["name"].lower().startswith(text)]
    cities.sort(key=lambda c: (market_of(c) != market, c["name"]))
    return [city_item(c) for c in cities]


def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def city_from_geoloc(q):
    lat, lon = float(q["lat"]), float(q["lon"])
    return city_item(min(CITIES.values(), key=lambda c: distance_km(lat, lon, c["latitude"], c["longitude"])))


def find_user(**fields):
    for u in DATA["users"]:
        if all(u[k] == v for k, v in fields.items()):
            return u
    return None


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
            "<body><h1>%s</h1>%s</body></html>" % (title, title, body)).encode("utf-8")


def partner_page(parts):
    # /partner/<id>/offer/<from station>/<to station>/<yyyy-mm-dd>/<HHMM>
    partner = PARTNERS[int(parts[1])]
    dep, arr = STATIONS[int(parts[3])], STATIONS[int(parts[4])]
    hhmm = parts[6][:2] + ":" + parts[6][2:]
    body = "<p>%s &rarr; %s</p><p>%s %s</p>" % (dep["name"], arr["name"], parts[5], hhmm)
    for d, a, r in legs():
        if d is dep and a is arr and r["partner"] == partner["id"] and hhmm in r["timetable"]:
            body += "<p>%.2f %s</p>" % (r["price"] / 100.0, r["currency"] or "EUR")
    return page(partner["name"], body)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, content_type="application/json; charset=utf-8", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def handle_request(self, form):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path.rstrip("/")
        parts = path.strip("/").split("/")
        try:
            if path == "/conf.json":
                return self.send(200, conf())
            if path == "/routes.php":
                return self.send(200, routes(q))
            if path == "/requester.php":
                return self.send(200, requester(q))
            if path == "/autocompletion.php":
                return self.send(200, autocompletion(q))
            if path == "/city_from_geoloc.php":
                return self.send(200, city_from_geoloc(q))
            if path == "/login.php":
                q.update(form)
                ok = find_user(login=q.get("login"), password=q.get("password"))
                return self.send(200, {"status": "ok" if ok else "ko"})
            if path == "/send_password.php":
                return self.send(200, {"status": "ok" if find_user(email=q["email"]) else "ko"})
            if path == "/user_info.php":
                user = find_user(login=self.headers.get("KBUSER"), password=self.headers.get("KBPSWD"))
                if user is None:
                    return self.send(401, {"status": "ko"})
                return self.send(200, {"msg": user["unread_messages"]})
            if path == "/redirect.php":
                partner = int(q["part_id"])
                if partner not in PARTNERS:
                    return self.send(404, {"error": "unknown partner"})
                prefix = "%s/partner/%d/" % (BASE, partner)
                # the offer's own page when the app passes it (extra), else the partner's page for the route and time
                location = q.get("extra", "")
                if not location.startswith(prefix):
                    location = "%soffer/%s/%s/%s/%s" % (prefix, q["depart_station_id"], q["arrivee_station_id"],
                                                        q["date_aller"], q["heure_dep"].replace("h", ""))
                # the app reads the Location header (RedirectionRequest); a browser follows the page's refresh
                return self.send(200, page("Redirection", '<meta http-equiv="refresh" content="0;url=%s">' % location),
                                 "text/html; charset=utf-8", (("Location", location),))
            if len(parts) == 7 and parts[0] == "partner" and parts[2] == "offer":
                return self.send(200, partner_page(parts), "text/html; charset=utf-8")
            if len(parts) == 2 and parts[1] in DATA["markets"] and (parts[0] == "cgu" or parts[0] == "blog" and DATA["markets"][parts[1]]["blog"]):
                title = ("Lantavan news" if parts[0] == "blog" else "Lantavan terms of use") + " (%s)" % parts[1]
                return self.send(200, page(title, ""), "text/html; charset=utf-8")
            return self.send(404, {"error": "not found"})
        except (KeyError, ValueError, IndexError) as e:
            return self.send(400, {"error": "bad request: %r" % (e,)})

    def do_GET(self):
        self.handle_request({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        self.handle_request(form)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("Lantavan back-end stand-in on %s" % BASE, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
