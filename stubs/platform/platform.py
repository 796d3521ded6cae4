#!/usr/bin/env python3
"""Stand-in for the tracker platform the app talks to: its HTTP API, its socket.io 0.9 push
server (xhr-polling) and the reverse geocoder. Those servers can't be had here, so this one small
program plays them on this machine, answering from the data it loads from data.json (beside it)
and changes as it runs (in memory only).

Usage: python3 stubs/platform/platform.py [--port 18090] [--data FILE]
Listens on 127.0.0.1 and logs to stdout. The SMS gateway is a device it does not rebuild: each
code it "sends" is logged as a line "SMS <mobile> <code>". Trackers are played through the admin
calls: POST /admin/report, POST /admin/state, POST /admin/drop; POST /admin/reset reloads the
data file.
"""
import os
import sys

# This file's own name would hide the standard module "platform" (which uuid imports).
if sys.path and os.path.abspath(sys.path[0]) == os.path.dirname(os.path.abspath(__file__)):
    del sys.path[0]

import argparse  # noqa: E402
import json  # noqa: E402
import math  # noqa: E402
import random  # noqa: E402
import struct  # noqa: E402
import threading  # noqa: E402
import time  # noqa: E402
import uuid  # noqa: E402
import zlib  # noqa: E402
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

UNIT = 3600000                      # wire coordinates are 1/3,600,000 of a degree
ALARMS = {2, 3, 4, 6, 7, 8, 9, 10, 11}
POLL_SECONDS = 20                   # how long an xhr-polling GET waits for frames
HEARTBEAT_SECONDS = 25              # how often the push server sends "2::"
PUSH_TIMEOUT = 60                   # a push session not polled this long is forgotten
DEFAULT_SMS = {"charge": 1, "powerdown": 1, "illegalshake": 1, "illegalmove": 1, "speed_limit": 0,
               "login": 0, "region_out": 1, "region_enter": 1, "heartbeat_lost": 1, "powerlow": 1}
DEFAULT_TRACKER = {"vibl": 2, "parking_defend": 0, "static_val": 180, "sos_pop": 0, "speed_limit": 0}
FONT = {"0": "111101101101111", "1": "010110010010111", "2": "111001111100111",
        "3": "111001111001111", "4": "101101111001001", "5": "111100111001111",
        "6": "111100111101111", "7": "111001010010010", "8": "111101111101111",
        "9": "111101111001111"}


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, flush=True)


def wire(deg):
    return int(round(deg * UNIT))


def distance(a, b):
    """Metres between two points given as dicts with lat/lng in degrees."""
    la1, lo1, la2, lo2 = map(math.radians, (a["lat"], a["lng"], b["lat"], b["lng"]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def bearing(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a["lat"], a["lng"], b["lat"], b["lng"]))
    y = math.sin(lo2 - lo1) * math.cos(la2)
    x = math.cos(la1) * math.sin(la2) - math.sin(la1) * math.cos(la2) * math.cos(lo2 - lo1)
    return round(math.degrees(math.atan2(y, x)) % 360, 1)


def png(code):
    """A small grey PNG showing the digits of code in a 3x5 bitmap font, scaled up, with noise."""
    scale, gap, margin = 4, 4, 6
    width = 2 * margin + len(code) * 3 * scale + (len(code) - 1) * gap
    height = 2 * margin + 5 * scale
    pixels = [[235] * width for _ in range(height)]
    for i, digit in enumerate(code):
        left = margin + i * (3 * scale + gap)
        top = margin + random.randint(-2, 2)
        for bit, on in enumerate(FONT[digit]):
            if on == "1":
                for dy in range(scale):
                    for dx in range(scale):
                        pixels[top + (bit // 3) * scale + dy][left + (bit % 3) * scale + dx] = 40
    for _ in range(width * height // 25):
        pixels[random.randrange(height)][random.randrange(width)] = random.choice((120, 170))
    raw = b"".join(b"\x00" + bytes(row) for row in pixels)

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Failure(Exception):
    """Answered as HTTP 200 with a non-zero status and a message."""
    def __init__(self, message, status=1):
        super().__init__(message)
        self.status = status


class PushSession:
    def __init__(self, sid, username):
        self.sid, self.username = sid, username
        self.frames = ["1::"]
        self.cond = threading.Condition()
        self.seen = self.beat = time.time()
        self.polling = 0
        self.dropped = False

    def alive(self):
        return self.polling > 0 or time.time() - self.seen < PUSH_TIMEOUT

    def put(self, frame):
        with self.cond:
            self.frames.append(frame)
            self.cond.notify_all()


class Platform:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        now = int(time.time())
        self.lock = threading.RLock()
        self.version = dict(data["version_info"])
        self.accounts = {}
        for a in data["accounts"]:
            a = dict(a, push_key=uuid.uuid4().hex[:16], offline=[])
            a.setdefault("groups", [])
            a.setdefault("tids", [t for g in a["groups"] for t in g["tids"]])
            self.accounts[a["username"]] = a
        self.trackers = {tid: self.load_tracker(tid, t, now) for tid, t in data["trackers"].items()}
        self.promotions = [dict(p, begin=now + p["begin"], end=now + p["end"]) for p in data["promotions"]]
        self.places = data["places"]
        self.sessions = {}      # cookie value -> {"account": username or None, captchas, settings tid}
        self.sms = {}           # mobile -> last code sent
        self.push = {}          # socket.io session id -> PushSession
        self.last_acc = {}      # tid -> time of the last ACC command

    # ---- data -----------------------------------------------------------------------------------

    def load_tracker(self, tid, t, now):
        t = dict(t)
        p = t.pop("position", None) or {"lat": 0, "lng": 0, "t": 0}
        history = []
        for track in t.pop("tracks", []):
            history += self.make_track(track, now)
        position = {"lat": p["lat"], "lng": p["lng"], "speed": p.get("speed", 0), "degree": p.get("degree", 0),
                    "ts": now + p["t"], "type": p.get("type", 0), "locate_error": p.get("locate_error", 10)}
        if position["lat"] or position["lng"]:
            history.append(position)
        t["position"], t["history"] = position, sorted(history, key=lambda q: q["ts"])
        t["events"] = [{"category": e["category"], "lat": e["lat"], "lng": e["lng"], "speed": e.get("speed", 0),
                        "degree": e.get("degree", 0), "ts": now + e["t"], "type": 0, "locate_error": 10,
                        "pbat": t.get("pbat", "")} for e in t.pop("alarms", [])]
        t["profile"] = dict({"name": "", "email": ""}, **t.get("profile", {}))
        t["tracker"] = dict(DEFAULT_TRACKER, **t.get("tracker", {}))
        t["sms_options"] = dict(DEFAULT_SMS, **t.get("sms_options", {}))
        m = dict({"assist_mobile": "", "distance_current": 0, "distance_notification": 0, "day_notification": 0},
                 **t.get("mileage", {}))
        if m["day_notification"]:
            m["day_notification"] += now
        t["mileage"] = m
        for key, value in (("mobile", tid), ("alias", tid), ("cnum", ""), ("owner_mobile", ""), ("dev_type", "A"),
                           ("login", 0), ("mannual_status", 0), ("pbat", "100"), ("icon_type", 0),
                           ("service_status", 1), ("bt_name", ""), ("bt_mac", ""), ("acc", 1)):
            t.setdefault(key, value)
        return t

    @staticmethod
    def make_track(track, now):
        """One point per minute along the path; a repeated place gives stopped points."""
        ts = now + track["t"]
        first = track["path"][0]
        points = [{"lat": first[0], "lng": first[1], "speed": 0, "degree": 0, "ts": ts, "type": 0, "locate_error": 10}]
        for lat, lng, minutes in track["path"][1:]:
            a, b = points[-1], {"lat": lat, "lng": lng}
            speed = round(distance(a, b) / (minutes * 60) * 3.6, 1)
            heading = bearing(a, b) if speed else 0
            for k in range(1, minutes + 1):
                ts += 60
                points.append({"lat": a["lat"] + (lat - a["lat"]) * k / minutes,
                               "lng": a["lng"] + (lng - a["lng"]) * k / minutes,
                               "speed": speed, "degree": heading, "ts": ts, "type": 0, "locate_error": 10})
        return points

    def place(self, lat, lng):
        return min(self.places, key=lambda p: distance(p, {"lat": lat, "lng": lng}))

    def owner(self, tid):
        for a in self.accounts.values():
            if tid in a["tids"]:
                return a
        return None

    def group(self, account, tid):
        for g in account["groups"]:
            if tid in g["tids"]:
                return g["group_id"], g["group_name"]
        return 0, ""

    def own(self, account, tid):
        if tid not in account["tids"] or tid not in self.trackers:
            raise Failure("No such tracker in this account")
        return self.trackers[tid]

    def point(self, p, name=False):
        """A Point on the wire; with name, the address too (trace points come with theirs)."""
        out = {"latitude": wire(p["lat"]), "longitude": wire(p["lng"]), "type": p.get("type", 0),
               "timestamp": p["ts"], "locate_error": p.get("locate_error", 10),
               "degree": p.get("degree", 0), "speed": p.get("speed", 0)}
        if name and (p["lat"] or p["lng"]):
            out["name"] = self.place(p["lat"], p["lng"])["name"]
        return out

    def info(self, account, tid):
        t = self.trackers[tid]
        group_id, group_name = self.group(account, tid)
        out = {"tid": tid, "group_id": group_id, "group_name": group_name, "acc_message": "",
               "avatar_time": 0, "avatar_path": ""}
        for key in ("mobile", "mannual_status", "login", "alias", "icon_type", "service_status", "dev_type", "pbat",
                    "bt_name", "bt_mac", "owner_mobile"):
            out[key] = t[key]
        out.update(self.point(t["position"]))
        return out

    # ---- push -----------------------------------------------------------------------------------

    def send(self, username, packet_type, res):
        """Queues an api/resp event for every live push session of the account (else offline)."""
        account = self.accounts.get(username)
        if account is None:
            return
        frame = "5:::" + json.dumps({"name": "api/resp", "args": [{"packet_type": packet_type, "res": res}]},
                                    ensure_ascii=False)
        targets = [s for s in list(self.push.values()) if s.username == username and not s.dropped]
        for s in targets:
            if not s.alive():
                self.push.pop(s.sid, None)
        targets = [s for s in targets if s.sid in self.push]
        log("PUSH", username, packet_type, json.dumps(res, ensure_ascii=False),
            "" if targets else "(offline, kept)")
        for s in targets:
            s.put(frame)
        if not targets:
            account["offline"] = (account["offline"] + [frame])[-50:]

    def send_tracker(self, tid, packet_type, entry):
        owner = self.owner(tid)
        if owner:
            self.send(owner["username"], packet_type, [dict(entry, tid=tid, biz_type=0)])

    def s7(self, tid):
        t = self.trackers[tid]
        self.send_tracker(tid, "S7", {"icon_type": t["icon_type"], "mannual_status": t["mannual_status"],
                                      "alias": t["alias"], "owner_mobile": t["owner_mobile"]})

    def s3(self, account):
        groups = account["groups"] or [{"group_id": 0, "group_name": "", "tids": account["tids"]}]
        self.send(account["username"], "S3", [{"group_id": g["group_id"], "group_name": g["group_name"],
                                               "tids": [{"biz_type": 0, "tid": t} for t in g["tids"]]}
                                              for g in groups])

    def report(self, tid, lat, lng, category=1, speed=0, degree=0):
        """A tracker's report: stored for /lastposition (and /event for alarms), pushed as S5."""
        with self.lock:
            t = self.trackers[tid]
            p = {"lat": lat, "lng": lng, "speed": speed, "degree": degree, "ts": int(time.time()),
                 "type": 0, "locate_error": 10}
            if t["position"]["lat"] or t["position"]["lng"]:
                t["mileage"]["distance_current"] += int(distance(t["position"], p))
            t["position"] = p
            t["history"].append(p)
            if category in ALARMS:
                t["events"].append(dict(p, category=category, pbat=t["pbat"]))
            self.send_tracker(tid, "S5", dict(self.point(p), alias=t["alias"], pbat=t["pbat"],
                                              category=category, gps_time=p["ts"]))

    def later(self, seconds, fn, *args):
        timer = threading.Timer(seconds, fn, args)
        timer.daemon = True
        timer.start()

    def text_sms(self, mobile, code):
        self.sms[mobile] = code
        log("SMS", mobile, code)

    @staticmethod
    def code(digits):
        return "".join(random.choice("0123456789") for _ in range(digits))


class Request:
    def __init__(self, method, path, query, body, sid, session):
        self.method, self.path, self.query, self.body = method, path, query, body
        self.sid, self.session = sid, session
        self.cookie = None      # a new session id to set
        self.account = None


# ---- API ------------------------------------------------------------------------------------------

def ok(**fields):
    return dict({"status": 0, "message": ""}, **fields)


def login(P, req):
    form = req.body
    account = P.accounts.get(form.get("username", ""))
    kind = "enterprise" if form.get("user_type") == "enterprise" else "individual"
    if account is None or account["type"] != kind:
        raise Failure("The account does not exist")
    if account["password"] != form.get("password"):
        raise Failure("Wrong username or password")
    return start_session(P, req, account)


def login_trial(P, req):
    return start_session(P, req, next(a for a in P.accounts.values() if a["type"] == "trial"))


def start_session(P, req, account):
    sid = uuid.uuid4().hex
    P.sessions[sid] = {"account": account["username"]}
    req.cookie = sid
    log("LOGIN", account["username"], "session", sid)
    return ok(name=account["name"], user_type=account["type"],
              wspush={"id": account["push_id"], "key": account["push_key"]},
              terminals=[P.info(account, tid) for tid in account["tids"] if tid in P.trackers])


def logout(P, req):
    for tid in req.body.get("tids") or []:
        if tid in req.account["tids"] and P.trackers[tid]["mannual_status"] == 0:
            P.trackers[tid]["mannual_status"] = 1
            P.s7(tid)
    P.sessions.pop(req.sid, None)
    log("LOGOUT", req.account["username"])
    return ok()


def check_update(P, req):
    return ok(version_info=P.version)


def wspush(P, req):
    return ok(wspush={"id": req.account["push_id"], "key": req.account["push_key"]})


def lastposition(P, req):
    account, body = req.account, req.body
    tids = [t for t in (body.get("tids") or account["tids"]) if t in account["tids"] and t in P.trackers]
    since = {x.get("track_tid"): x.get("track_time", 0) for x in body.get("track_list") or []}
    terminals = []
    for tid in tids:
        history = P.trackers[tid]["history"] if tid in since else []
        terminals.append({"tid": tid, "car_info": P.info(account, tid),
                          "track_info": [P.point(p) for p in history if p["ts"] > since[tid]]})
    return ok(usable=1, lastposition_time=int(time.time()), terminals=terminals)


def online(P, req):
    t = P.own(req.account, req.body.get("tid"))
    if t["login"] != 1:
        raise Failure("The tracker is offline")
    return t


def realtime(P, req):
    t = online(P, req)
    p = t["position"]
    P.later(1, P.report, req.body["tid"], p["lat"], p["lng"], 1, 0, p["degree"])
    return ok()


def tracklq(P, req):
    online(P, req)
    return ok()


def acc(P, req):
    res, now = [], time.time()
    for tid in req.body.get("tids") or []:
        t = P.own(req.account, tid)
        if now - P.last_acc.get(tid, 0) < 20:
            res.append({"tid": tid, "status": 1302, "message": "Too frequent, try again later"})
            continue
        P.last_acc[tid] = now
        res.append({"tid": tid, "status": 0, "message": ""})
        P.later(2, acc_outcome, P, tid, req.body.get("op_type", 0))
    return ok(res=res)


def acc_outcome(P, tid, op_type):
    with P.lock:
        t = P.trackers[tid]
        done = t["login"] == 1
        if done:
            t["acc"] = op_type
        P.send_tracker(tid, "S8", {"acc_message": "1" if done else "0"})


def defend(P, req):
    t = P.own(req.account, req.body.get("tid"))
    t["mannual_status"] = int(req.body.get("mannual_status", 0))
    P.s7(req.body["tid"])
    return ok()


def unbind(P, req):
    account = req.account
    tid = next((t for t in account["tids"] if P.trackers[t]["mobile"] == req.body.get("tmobile")), None)
    if tid is None:
        raise Failure("No such tracker in this account")
    account["tids"].remove(tid)
    for g in account["groups"]:
        if tid in g["tids"]:
            g["tids"].remove(tid)
    if req.body.get("flag") == 1:
        P.trackers[tid]["history"], P.trackers[tid]["events"] = [], []
    P.s3(account)
    return ok()


def mileage_get(P, req):
    tid = req.query.get("tid")
    t = P.own(req.account, tid)
    m = t["mileage"]
    return ok(res={"tid": tid, "owner_mobile": t["owner_mobile"], "assist_mobile": m["assist_mobile"],
                   "distance_current": m["distance_current"],
                   "distance_left": max(m["distance_notification"] - m["distance_current"], 0),
                   "distance_notification": m["distance_notification"], "day_notification": m["day_notification"]})


def mileage_put(P, req):
    m = P.own(req.account, req.body.get("tid"))["mileage"]
    for key in ("assist_mobile", "distance_notification", "day_notification"):
        if req.body.get(key) is not None:
            m[key] = req.body[key]
    return ok()


def settings_get(P, req):
    tid = req.query.get("tid")
    t = P.own(req.account, tid)
    req.session["settings_tid"] = tid
    out = ok(profile={"tid": tid, "name": t["profile"]["name"], "mobile": t["mobile"],
                      "email": t["profile"]["email"], "cnum": t["cnum"]},
             sms_options=t["sms_options"],
             tracker=dict(t["tracker"], tid=tid, mobile=t["mobile"], owner_mobile=t["owner_mobile"]))
    if req.account.get("corp"):
        out["corp"] = dict(req.account["corp"], tid=tid)
    return out


def settings_terminal(P, req):
    tid = req.body.get("tid")
    t, renamed = P.own(req.account, tid), False
    for key in DEFAULT_TRACKER:
        if req.body.get(key) is not None:
            t["tracker"][key] = req.body[key]
    for key in ("alias", "owner_mobile"):
        if req.body.get(key) is not None and req.body[key] != t[key]:
            t[key], renamed = req.body[key], True
    if renamed:
        P.s7(tid)
    return ok()


def settings_profile(P, req):
    tid = req.body.get("tid")
    t = P.own(req.account, tid)
    for key in ("name", "email"):
        if req.body.get(key) is not None:
            t["profile"][key] = req.body[key]
    if req.body.get("cnum"):
        t["cnum"] = t["alias"] = req.body["cnum"]
        P.s7(tid)
    return ok()


def settings_sms(P, req):
    tid = req.session.get("settings_tid")
    tids = [tid] if tid in req.account["tids"] else req.account["tids"]
    for tid in tids:
        for key in DEFAULT_SMS:
            if req.body.get(key) is not None:
                P.trackers[tid]["sms_options"][key] = req.body[key]
    return ok()


def span(req):
    return req.body.get("start_time") or 0, req.body.get("end_time") or int(time.time())


def event(P, req):
    t = P.own(req.account, req.body.get("tid"))
    start, end = span(req)
    wanted = set(req.body.get("categories") or [])
    if not wanted or not wanted <= set(range(1, 12)):
        wanted = ALARMS                                  # an "all" key (or none) asks for every alarm
    found = sorted((e for e in t["events"] if start <= e["ts"] <= end and e["category"] in wanted),
                   key=lambda e: -e["ts"])
    size = max(int(req.body.get("pagesize") or 20), 1)
    page = int(req.body.get("pagenum") or 0)
    return ok(pagecnt=(len(found) + size - 1) // size,
              events=[dict(P.point(e), category=e["category"], pbat=e["pbat"])
                      for e in found[page * size:(page + 1) * size]])


def points_between(P, req):
    t = P.own(req.account, req.body.get("tid"))
    start, end = span(req)
    return [p for p in t["history"] if start <= p["ts"] <= end]


def masspoint(P, req):
    points = points_between(P, req)
    track, run, stops, travelled = [], [], [], 0.0

    def masspoint_of(p, first, last, metres):
        return dict(P.point(p, True), start_time=first, end_time=last, idle_time=last - first,
                    distance=round(metres, 1))

    def close_run():
        if run and run[-1]["ts"] - run[0]["ts"] >= 180:
            stops.append(masspoint_of(run[0], run[0]["ts"], run[-1]["ts"], travelled))
    for i, p in enumerate(points):
        if i:
            travelled += distance(points[i - 1], p)
        track.append(P.point(p, True))
        if p["speed"] < 1:
            run.append(p)
        else:
            close_run()
            run = []
    close_run()
    ends = {}
    if points:
        ends = {"start": masspoint_of(points[0], points[0]["ts"], points[0]["ts"], 0),
                "end": masspoint_of(points[-1], points[-1]["ts"], points[-1]["ts"], travelled)}
    return ok(track=track, stop=stops, **ends)


def captcha(key):
    def answer(P, req):
        code = P.code(4)
        req.session[key] = code
        log("CAPTCHA", key, code, "session", req.sid)
        return 200, "image/png", png(code)
    return answer


def captcha_ok(req, key, given):
    expected = (req.session or {}).get(key)
    if not expected or expected != given:
        raise Failure("Wrong picture code")


def tracker_by_mobile(P, mobile):
    return next((tid for tid, t in P.trackers.items() if t["mobile"] == mobile), None)


def register_code(P, req):
    umobile, tmobile = req.query.get("umobile", ""), req.query.get("tmobile", "")
    captcha_ok(req, "captcha_image", req.query.get("captcha_img"))
    if req.account is None and umobile in P.accounts:
        raise Failure("This number is already registered; sign in and add the tracker")
    if req.account is not None and umobile != req.account["username"]:
        raise Failure("The number does not belong to this account")
    tid = tracker_by_mobile(P, tmobile)
    if tid and P.owner(tid):
        raise Failure("This tracker is already bound")
    P.text_sms(umobile, P.code(4))
    return ok()


def register(P, req):
    umobile, tmobile = req.body.get("umobile", ""), req.body.get("tmobile", "")
    if not P.sms.get(umobile) or P.sms[umobile] != req.body.get("captcha"):
        raise Failure("Wrong SMS code")
    tid = tracker_by_mobile(P, tmobile)
    if tid and P.owner(tid):
        raise Failure("This tracker is already bound")
    account = req.account
    if account is None:
        if umobile in P.accounts:
            raise Failure("This number is already registered")
        account = {"username": umobile, "password": P.code(6), "type": "individual", "name": umobile,
                   "email": "", "push_id": "P" + umobile, "push_key": uuid.uuid4().hex[:16], "offline": [],
                   "groups": [], "tids": []}
        P.accounts[umobile] = account
        log("REGISTER", umobile)
        P.text_sms(umobile, account["password"])
    if tid is None:
        tid = next("T%d" % n for n in range(9001, 10 ** 6) if "T%d" % n not in P.trackers)
        P.trackers[tid] = P.load_tracker(tid, {"mobile": tmobile, "alias": tmobile, "owner_mobile": umobile},
                                         int(time.time()))
    P.trackers[tid]["owner_mobile"] = account["username"]
    account["tids"].append(tid)
    log("BIND", account["username"], tid)
    P.s3(account)
    return ok()


def find_account(P, mobile, corp):
    for a in P.accounts.values():
        if corp and a["type"] == "enterprise" and mobile in (a["username"], a.get("corp", {}).get("c_mobile")):
            return a
        if not corp and a["type"] == "individual" and a["username"] == mobile:
            return a
    raise Failure("No account uses this number")


def password_code(corp):
    def answer(P, req):
        captcha_ok(req, "captcha_psd", req.body.get("captcha_psd"))
        find_account(P, req.body.get("mobile"), corp)
        P.text_sms(req.body["mobile"], P.code(4))
        return ok()
    return answer


def password_forgotten(corp):
    def answer(P, req):
        mobile = req.body.get("mobile")
        account = find_account(P, mobile, corp)
        if not P.sms.get(mobile) or P.sms[mobile] != req.body.get("captcha"):
            raise Failure("Wrong SMS code")
        account["password"] = P.code(6)
        P.text_sms(mobile, account["password"])
        return ok()
    return answer


def password_change(P, req):
    if req.body.get("old_password") != req.account["password"]:
        raise Failure("Wrong old password")
    if len(req.body.get("new_password") or "") < 6:
        raise Failure("The new password is too short")
    req.account["password"] = req.body["new_password"]
    return ok()


def activity(P, req):
    return ok(res=[{"begintime": p["begin"], "endtime": p["end"], "title": p["title"],
                    "url": "/promotion/%d.html" % p["id"]} for p in P.promotions])


def feedback(P, req):
    log("FEEDBACK", req.account["username"], json.dumps(req.body, ensure_ascii=False))
    return ok()


def geocoder(P, req):
    try:
        lat, lng = (float(x) for x in req.query.get("location", "").split(","))
    except ValueError:
        return {"status": 2, "message": "Parameter Invalid"}
    p = P.place(lat, lng)
    return {"status": 0, "result": {"formatted_address": p["name"]}}


# ---- admin (stands in for the trackers and the SMS gateway) -------------------------------------

def admin_report(P, req):
    b = req.body
    if b.get("tid") not in P.trackers:
        return 404, "application/json", b'{"status":404,"message":"no such tracker"}'
    P.report(b["tid"], float(b["lat"]), float(b["lng"]), int(b.get("category", 1)),
             float(b.get("speed", 0)), float(b.get("degree", 0)))
    return ok()


def admin_state(P, req):
    b = req.body
    if b.get("tid") not in P.trackers:
        return 404, "application/json", b'{"status":404,"message":"no such tracker"}'
    t = P.trackers[b["tid"]]
    if b.get("login") is not None:
        t["login"] = int(b["login"])
        P.send_tracker(b["tid"], "S4", {"login_status": t["login"]})
    if b.get("battery") is not None:
        t["pbat"] = str(b["battery"])
        P.send_tracker(b["tid"], "S6", {"pbat": t["pbat"]})
    if b.get("mannual_status") is not None:      # armed / disarmed on the tracker itself
        t["mannual_status"] = int(b["mannual_status"])
        P.s7(b["tid"])
    return ok()


def admin_drop(P, req):
    for s in list(P.push.values()):
        with s.cond:
            s.dropped = True
            s.cond.notify_all()
    log("DROP", len(P.push), "push sessions")
    return ok()


# ---- socket.io 0.9 push ---------------------------------------------------------------------------

def handshake(P, req):
    q = req.query
    account = next((a for a in P.accounts.values() if a["push_id"] == q.get("push_id")), None)
    live = account and any(s.get("account") == account["username"] for s in P.sessions.values())
    if not live or account["push_key"] != q.get("psd"):
        return 403, "text/plain", b"handshake unauthorized"
    s = PushSession(uuid.uuid4().hex[:20], account["username"])
    if q.get("request_offline_message") == "1":
        s.frames += account["offline"]
    account["offline"] = []
    P.push[s.sid] = s
    log("PUSH-CONNECT", account["username"], s.sid)
    return 200, "text/plain", ("%s:%d:%d:xhr-polling" % (s.sid, PUSH_TIMEOUT, PUSH_TIMEOUT)).encode()


def u16len(text):
    return len(text.encode("utf-16-le")) // 2


def poll(P, s):
    """Long-polls up to POLL_SECONDS for frames; answers "8::" (noop) when none came."""
    deadline = time.time() + POLL_SECONDS
    with s.cond:
        s.polling += 1
        while not s.frames and not s.dropped and time.time() < deadline:
            if time.time() - s.beat >= HEARTBEAT_SECONDS:
                s.beat = time.time()
                s.frames.append("2::")
                break
            s.cond.wait(min(1.0, max(deadline - time.time(), 0.01)))
        s.polling -= 1
        s.seen = time.time()
        if s.dropped:
            frames = ["0::"]
            P.push.pop(s.sid, None)
        else:
            frames, s.frames = s.frames or ["8::"], []
    if len(frames) == 1:
        return frames[0]
    return "".join("\ufffd%d\ufffd%s" % (u16len(f), f) for f in frames)


def unframe(body):
    if not body.startswith("\ufffd"):
        return [body] if body else []
    frames, data = [], body.encode("utf-16-le")
    i = 0
    while i < len(data):
        j = data.index("\ufffd".encode("utf-16-le"), i + 2)
        length = int(data[i + 2:j].decode("utf-16-le"))
        frames.append(data[j + 2:j + 2 + 2 * length].decode("utf-16-le"))
        i = j + 2 + 2 * length
    return frames


def polled(P, s, body):
    s.seen = time.time()
    for frame in unframe(body):
        if frame.startswith("0:"):
            P.push.pop(s.sid, None)
            log("PUSH-CLOSE", s.username, s.sid)
        elif not frame.startswith("2:"):
            log("PUSH-IN", s.username, frame)
    return "1"


# ---- HTTP -----------------------------------------------------------------------------------------

CAPTCHAS = [captcha("captcha_image"), captcha("captcha_psd")]
# (method, path) -> (handler, needs a signed-in session)
ROUTES = {
    ("POST", "/android"): (login, False), ("POST", "/logintest/android"): (login_trial, False),
    ("POST", "/logout/android"): (logout, True), ("GET", "/checkupdate"): (check_update, False),
    ("GET", "/wspush"): (wspush, True), ("POST", "/lastposition"): (lastposition, True),
    ("POST", "/realtime"): (realtime, True), ("POST", "/tracklq"): (tracklq, True),
    ("POST", "/kqly"): (tracklq, True), ("POST", "/acc"): (acc, True), ("POST", "/defend"): (defend, True),
    ("POST", "/unbind"): (unbind, True), ("GET", "/mileagenotification"): (mileage_get, True),
    ("PUT", "/mileagenotification"): (mileage_put, True), ("GET", "/appsettings"): (settings_get, True),
    ("PUT", "/terminal"): (settings_terminal, True), ("PUT", "/profile"): (settings_profile, True),
    ("PUT", "/smsoption"): (settings_sms, True), ("POST", "/event"): (event, True),
    ("POST", "/masspoint/basic"): (masspoint, True),
    ("GET", "/captchaimage"): (CAPTCHAS[0], False), ("GET", "/captchapsd"): (CAPTCHAS[1], False),
    ("GET", "/secregister"): (register_code, False), ("POST", "/secregister"): (register, False),
    ("POST", "/secgetcaptcha"): (password_code(False), False),
    ("POST", "/secgetcaptcha/corp"): (password_code(True), False),
    ("POST", "/password"): (password_forgotten(False), False),
    ("POST", "/password/corp"): (password_forgotten(True), False),
    ("PUT", "/password"): (password_change, True), ("GET", "/activity"): (activity, True),
    ("POST", "/feedback"): (feedback, True), ("GET", "/geocoder/v2/"): (geocoder, False),
    ("POST", "/admin/report"): (admin_report, False), ("POST", "/admin/state"): (admin_state, False),
    ("POST", "/admin/drop"): (admin_drop, False),
    ("GET", "/socket.io/1/"): (handshake, False),
}


class Handler(BaseHTTPRequestHandler):
    platform = None
    data_args = None
    server_version = "PlatformStandIn/1.0"

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")

    def do_PUT(self):
        self.handle_method("PUT")

    def handle_method(self, method):
        P = self.platform
        url = urlsplit(self.path)
        path = url.path
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        size = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(size) if size else b""
        if method == "POST" and path == "/admin/reset":     # the tests' fresh start: data reloaded
            Handler.platform = Platform(*self.data_args)
            return self.reply(200, "application/json", b'{"status":0}', path)
        if path.startswith("/socket.io/1/xhr-polling/"):
            return self.xhr(method, path.rsplit("/", 1)[-1], raw)
        if method == "GET" and path.startswith("/promotion/"):
            return self.promotion(path)
        if method == "GET" and path == P.version["filepath"]:
            return self.reply(200, "application/vnd.android.package-archive",
                              b"PK\x03\x04 stand-in package, not a real application\n", path)
        route = ROUTES.get((method, path)) or ROUTES.get((method, path.rstrip("/") + "/"))
        if route is None:
            return self.reply(404, "text/plain", b"not found", path)
        fn, needs_session = route
        text = raw.decode("utf-8").strip()
        try:                                        # JSON bodies; the logins are form-encoded
            body = json.loads(text) if text[:1] in "{[" and text else \
                {k: v[0] for k, v in parse_qs(text, keep_blank_values=True).items()}
        except ValueError:
            body = {}
        cookie = self.cookie()
        with P.lock:
            session = P.sessions.get(cookie)
            req = Request(method, path, query, body, cookie, session)
            if session is not None and session.get("account") in P.accounts:
                req.account = P.accounts[session["account"]]
            if needs_session and req.account is None:
                return self.reply(403, "application/json", b'{"status":403,"message":"not signed in"}', path)
            if req.session is None and fn in CAPTCHAS:   # an anonymous session holds the captcha
                req.sid = uuid.uuid4().hex
                req.session = P.sessions[req.sid] = {"account": None}
                req.cookie = req.sid
            try:
                answer = fn(P, req)
            except Failure as e:
                answer = {"status": e.status, "message": str(e)}
        if isinstance(answer, dict):
            answer = (200, "application/json; charset=utf-8", json.dumps(answer, ensure_ascii=False).encode())
        code, kind, data = answer
        self.reply(code, kind, data, path, req.cookie, body if method != "GET" else query)

    def cookie(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "session":
                return value
        return None

    def xhr(self, method, sid, raw):
        P = self.platform
        s = P.push.get(sid)
        if s is None:
            return self.reply(404, "text/plain", b"unknown session", self.path)
        if method == "GET":
            text = poll(P, s)
            if text != "8::":
                log("GET", "/socket.io/1/xhr-polling/" + sid, "->", text)
        else:
            text = polled(P, s, raw.decode("utf-8"))
        self.reply(200, "text/plain; charset=UTF-8", text.encode("utf-8"))

    def promotion(self, path):
        P = self.platform
        number = path[len("/promotion/"):].split(".")[0]
        p = next((p for p in P.promotions if str(p["id"]) == number), None)
        if p is None:
            return self.reply(404, "text/plain", b"not found", path)
        day = lambda t: time.strftime("%Y-%m-%d", time.localtime(t))
        page = ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body>"
                "<h1>%s</h1><p>%s to %s</p><p>%s</p></body></html>"
                % (p["title"], p["title"], day(p["begin"]), day(p["end"]), p["body"]))
        self.reply(200, "text/html; charset=utf-8", page.encode("utf-8"), path)

    def reply(self, code, kind, data, path=None, cookie=None, shown=None):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", "session=%s; Path=/" % cookie)
        self.end_headers()
        self.wfile.write(data)
        if path is not None:
            log(self.command, path, code, json.dumps(shown, ensure_ascii=False) if shown else "")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in tracker platform, push server and geocoder")
    parser.add_argument("--port", type=int, default=18090)
    parser.add_argument("--data", default=os.path.join(here, "data.json"))
    args = parser.parse_args()
    Handler.data_args = (args.data,)
    Handler.platform = Platform(*Handler.data_args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    log("platform stand-in listening on http://127.0.0.1:%d (data %s)" % (args.port, args.data))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
