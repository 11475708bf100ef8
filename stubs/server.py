#!/usr/bin/env python3
"""Stand-in for every outside server FeiXue Trainer calls, for tests and local runs.

One process on 127.0.0.1:443 over TLS (stubs/cert.pem, stubs/key.pem from stubs/setup); the JVM
reaches it through stubs/hosts and stubs/trust.p12. It dispatches on the Host header:
  rank.example              FxCloud rank server: season board /rank, day board /daily (in memory)
  fxtrainer.example         FxMsgCloud notices, from stubs/messages.json
  trainer.example           FxWorkbookCloud workbooks, from stubs/workbooks.json
  updates.example           FxUpdate version check and download, from stubs/update.json + stubs/release/
  api.trainer.example       FxUser sign-in and licence server: a plain stand-in that always refuses
  web.ifzq.gtimg.cn         TencentApi daily K (fqkline)
  ifzq.gtimg.cn             TencentMinuteSource minute K (mkline)
  qt.gtimg.cn               TencentApi quote
  stock.finance.sina.com.cn TencentApi US daily K (JSONP)
  hq.sinajs.cn              TencentApi US quote
Market data is a random walk seeded by the code, on weekdays only, for the codes in STOCKS; other
codes get the answer the real services give for an unknown code. Python 3 standard library only.
"""
import datetime
import hashlib
import json
import math
import os
import random
import re
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def body_json(status, obj):
    return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode("utf-8")


def not_found():
    return body_json(404, {"ok": False, "error": "not found"})


def read_json(body):
    try:
        o = json.loads(body.decode("utf-8") or "{}")
        return o if isinstance(o, dict) else None
    except ValueError:
        return None


def as_int(v, default):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


def as_float(v, default=0.0):
    try:
        f = float(v)
        return f if math.isfinite(f) else default
    except (TypeError, ValueError):
        return default


# ---------------------------------------------------------------- rank.example/api/fxrank (FxCloud)

LOCK = threading.Lock()
SEASONS = {}  # season -> uid -> entry
DAYS = {}     # day -> uid -> entry


def current_season():
    d = datetime.date.today()
    return "%dQ%d" % (d.year, (d.month - 1) // 3 + 1)


def board(store, key, sort_key, limit, uid):
    """Ranks the entries of one season or day; answers list, total and, when uid is on it, mine."""
    with LOCK:
        rows = sorted(store.get(key, {}).values(), key=sort_key)
    ranked = [dict(e, rank=i + 1) for i, e in enumerate(rows)]
    mine = next((e for e in ranked if e["uid"] == uid), None) if uid else None
    return ranked[:limit], len(ranked), mine


def rank_api(req, method, path, q, body):
    sub = path[len("/api/fxrank"):] if path.startswith("/api/fxrank/") else None
    if sub not in ("/rank", "/daily"):
        return not_found()
    if method == "POST":
        if not req.headers.get("X-Fx-Key"):
            return body_json(401, {"ok": False, "error": "missing X-Fx-Key"})
        o = read_json(body)
        uid = str((o or {}).get("uid") or "")
        if o is None or not uid or len(uid) > 64:
            return body_json(400, {"ok": False, "error": "bad entry"})
        nick = str(o.get("nick") or "")[:24]
        if sub == "/rank":
            key = str(o.get("season") or "")
            if not re.fullmatch(r"\d{4}Q[1-4]", key):
                return body_json(400, {"ok": False, "error": "bad season"})
            entry = {"uid": uid, "nick": nick, "level": as_int(o.get("level"), 1),
                     "level_title": str(o.get("levelTitle") or "")[:16], "coin": as_int(o.get("coin"), 0),
                     "rate": round(as_float(o.get("rate")), 2), "games": as_int(o.get("games"), 0), "t": time.time()}
            store = SEASONS
        else:
            key = str(o.get("day") or "")
            if not re.fullmatch(r"\d{4}-\d{2}-\d{2}", key):
                return body_json(400, {"ok": False, "error": "bad day"})
            entry = {"uid": uid, "nick": nick, "level": as_int(o.get("level"), 1),
                     "profit": round(as_float(o.get("profit")), 2), "t": time.time()}
            store = DAYS
        with LOCK:  # one entry per uid: each submission carries the uid's current totals
            store.setdefault(key, {})[uid] = entry
        return body_json(200, {"ok": True})
    if method != "GET":
        return not_found()
    limit = min(max(as_int(q.get("limit"), 50), 1), 200)
    uid = q.get("uid", "")
    if sub == "/rank":
        season = q.get("season") or current_season()
        top, total, mine = board(SEASONS, season, lambda e: (-e["coin"], -e["rate"], -e["games"], e["t"]), limit, uid)
        fields = ("rank", "nick", "level", "level_title", "coin", "rate", "games")
        out = {"ok": True, "season": season, "list": [{k: e[k] for k in fields} for e in top], "total": total}
        if mine:
            out["mine"] = {"rank": mine["rank"], "coin": mine["coin"]}
    else:
        day = q.get("day") or datetime.date.today().isoformat()
        top, total, mine = board(DAYS, day, lambda e: (-e["profit"], e["t"]), limit, uid)
        out = {"ok": True, "day": day, "list": [{k: e[k] for k in ("rank", "nick", "level", "profit")} for e in top],
               "total": total}
        if mine:
            out["mine"] = {"rank": mine["rank"], "profit": mine["profit"]}
    return body_json(200, out)


# ------------------------------------------------ fxtrainer.example/api/fxmsg/list (FxMsgCloud)

def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def msg_api(req, method, path, q, body):
    if method != "GET" or path != "/api/fxmsg/list":
        return not_found()
    items = []
    for m in load("messages.json")["items"]:
        if not str(m.get("title", "")).strip():
            continue
        # The file writes local times; the app keeps epoch milliseconds.
        at = datetime.datetime.strptime(m["createdAt"], "%Y-%m-%d %H:%M")
        items.append({"id": int(m["id"]), "category": m.get("category", "公告"), "title": m["title"],
                      "content": m.get("content", ""), "createdAt": int(at.timestamp() * 1000)})
    items.sort(key=lambda m: -m["createdAt"])
    return body_json(200, {"ok": True, "items": items})


# ------------------------------------------- trainer.example/api/fxwb/list (FxWorkbookCloud)

def wb_api(req, method, path, q, body):
    if method != "GET" or path != "/api/fxwb/list":
        return not_found()
    data = load("workbooks.json")
    books = []
    for b in data["items"]:
        # Only four-option questions with an answer among them go out; a book without any is left out.
        qs = [x for x in b.get("questions", []) if len(x.get("options", [])) == 4 and x.get("answer") in (0, 1, 2, 3)]
        if qs:
            books.append(dict(b, questions=qs))
    return body_json(200, {"version": int(data.get("version", 1)), "items": books})


# ------------------------------------------------ updates.example/api/fxapp (FxUpdate)

def update_api(req, method, path, q, body):
    if method != "GET":
        return not_found()
    u = load("update.json")
    pkg = os.path.join(HERE, "release", u["file"])
    if path == "/api/fxapp/version":
        with open(pkg, "rb") as f:
            data = f.read()
        host = req.headers.get("Host", "updates.example")
        return body_json(200, {"ok": True, "code": int(u["code"]), "ver": u["ver"], "note": u.get("note", ""),
                               "url": "https://%s/api/fxapp/download/%s" % (host, u["file"]),
                               "size": len(data), "sha256": hashlib.sha256(data).hexdigest()})
    if path == "/api/fxapp/download/" + u["file"]:
        with open(pkg, "rb") as f:
            return 200, "application/vnd.android.package-archive", f.read()
    return not_found()


# ------------------------------------------ api.trainer.example/api/fxuser (FxUser)
# A sign-in and licence stand-in: it issues no token and grants no licence.

FEEDBACK = []


def user_api(req, method, path, q, body):
    sub = path[len("/api/fxuser"):] if path.startswith("/api/fxuser/") else ""
    if method == "POST" and sub == "/login":
        return body_json(403, {"ok": False, "error": "登录被拒绝：授权服务器不受理此账号"})
    if method == "POST" and sub == "/register":
        return body_json(403, {"ok": False, "error": "注册被拒绝：授权服务器不签发新授权"})
    if method == "POST" and sub == "/feedback":
        o = read_json(body)
        if o is None or not str(o.get("content") or "").strip():
            return body_json(400, {"ok": False, "error": "反馈内容不能为空"})
        with LOCK:
            FEEDBACK.append({"type": str(o.get("type") or ""), "content": str(o["content"]),
                             "contact": str(o.get("contact") or ""), "at": int(time.time() * 1000)})
        print("feedback %r" % FEEDBACK[-1], file=sys.stderr)
        return body_json(200, {"ok": True})
    if (method, sub) in {("GET", "/profile"), ("POST", "/unbind"), ("POST", "/record"), ("GET", "/records"),
                         ("GET", "/wallet"), ("POST", "/wallet/init"), ("POST", "/wallet/apply"),
                         ("GET", "/sync"), ("POST", "/sync")}:
        # No token was ever issued, so none is valid.
        return body_json(401, {"ok": False, "error": "登录已失效，请重新登录"})
    return not_found()


# ------------------------------------------------------------------------------ market data

STOCKS = {  # full code (lower case) -> name, base price
    "sh600000": ("浦发银行", 10.0), "sz000001": ("平安银行", 11.0), "sh600519": ("贵州茅台", 1500.0),
    "sz300750": ("宁德时代", 200.0), "sh601318": ("中国平安", 45.0), "sh600036": ("招商银行", 35.0),
    "sz000858": ("五粮液", 140.0), "sz002594": ("比亚迪", 250.0), "sh600030": ("中信证券", 22.0),
    "sh601899": ("紫金矿业", 15.0), "sz300059": ("东方财富", 18.0), "sh688981": ("中芯国际", 50.0),
    "sz002415": ("海康威视", 30.0), "sh600900": ("长江电力", 25.0), "sz000333": ("美的集团", 65.0),
    "sh601012": ("隆基绿能", 20.0), "sz000002": ("万科A", 8.0), "bj430047": ("诺思兰德", 12.0),
    "sh000001": ("上证指数", 3100.0), "sz399001": ("深证成指", 10000.0), "sz399006": ("创业板指", 2000.0),
    "sh000688": ("科创50", 900.0), "sh510300": ("沪深300ETF", 3.9), "sh113050": ("南银转债", 120.0),
    "hk00700": ("腾讯控股", 380.0), "usaapl": ("苹果", 190.0), "usnvda": ("英伟达", 120.0),
    "usmsft": ("微软", 400.0), "ustsla": ("特斯拉", 250.0), "usgoog": ("谷歌", 160.0),
}
EPOCH = datetime.date(2012, 1, 2)
A_SESSIONS = ((570, 690), (780, 900))  # minutes of the day: 09:30-11:30, 13:00-15:00


def kind(code):
    if code.startswith("us"):
        return "us"
    if code.startswith("hk"):
        return "hk"
    if code.startswith(("sh000", "sz399")):
        return "index"
    if code.startswith(("sh5", "sz15", "sz16")):
        return "fund"
    if code.startswith(("sh11", "sz12")):
        return "cbond"
    return "stock"


def limit_pct(code):
    """Daily price limit of the board, None where there is none."""
    k = kind(code)
    if k in ("us", "hk", "index"):
        return None
    if k == "cbond" or code.startswith(("sh688", "sh689", "sz300", "sz301")):
        return 0.2
    return 0.3 if code.startswith("bj") else 0.1


def sessions(code):
    k = kind(code)
    return ((570, 720), (780, 960)) if k == "hk" else ((570, 960),) if k == "us" else A_SESSIONS


def is_trading(d):
    return d.weekday() < 5 and (d.month, d.day) != (1, 1)


WALKS = {}


def walk(code):
    """Daily bars (date, open, close, high, low, volume, prev close) of a code, EPOCH to today."""
    today = datetime.date.today()
    w = WALKS.get(code)
    if w and w[0] == today:
        return w[1]
    base = STOCKS[code][1]
    k = kind(code)
    sig = {"stock": 0.02, "us": 0.018, "hk": 0.02}.get(k, 0.011)
    dec = 3 if k in ("fund", "cbond") else 2
    lim = limit_pct(code)
    rng = random.Random("walk|" + code)
    vol0 = 10 ** rng.uniform(5, 6.5) * (100 if k == "index" else 1)
    lb = math.log(base)
    prev = round(base * math.exp(rng.gauss(0, 0.3)), dec)
    drift, hot = 0.0, False
    bars, d = [], EPOCH
    while d <= today:
        if is_trading(d):
            # A slowly wandering drift makes trends; a weak pull keeps the price near its base.
            drift = 0.98 * drift + rng.gauss(0, 0.0004)
            lp = math.log(prev)
            up = round(prev * (1 + lim), dec) if lim else math.inf
            dn = round(prev * (1 - lim), dec) if lim else 10 ** -dec
            close = min(max(round(prev * math.exp(drift - 0.005 * (lp - lb) + rng.gauss(0, sig)), dec), dn), up)
            # Now and then a stock closes at its limit, and a limit-up often runs on for days.
            jump = rng.random()
            if k == "stock" and jump < (0.3 if hot else 0.008):
                close = up
            elif k == "stock" and jump > 0.995:
                close = dn
            hot = close == up
            opn = min(max(round(prev * math.exp(rng.gauss(0, sig * 0.3)), dec), dn), up)
            hi = min(round(max(opn, close) * (1 + abs(rng.gauss(0, sig * 0.5))), dec), up)
            lo = max(round(min(opn, close) * (1 - abs(rng.gauss(0, sig * 0.5))), dec), dn)
            vol = int(vol0 * math.exp(rng.gauss(0, 0.35)) * (1 + 8 * abs(close / prev - 1)))
            bars.append((d.isoformat(), opn, close, hi, lo, vol, prev))
            prev = close
        d += datetime.timedelta(days=1)
    WALKS[code] = (today, bars)
    return bars


def minutes(code, bar):
    """The 1-minute bars of one daily bar: [HHMM, open, close, high, low, volume, session, minute of
    session]. They open at its open, close at its close, reach its high and low and add up to its volume."""
    date, opn, close, hi, lo, vol, _ = bar
    dec = 3 if kind(code) in ("fund", "cbond") else 2
    rng = random.Random("day|%s|%s" % (code, date))
    times = [(s, t, t - a - 1) for s, (a, b) in enumerate(sessions(code)) for t in range(a + 1, b + 1)]
    n = len(times)
    # The day passes its high and low at random minutes, or at the open or close when one of them is
    # the high or low; between these points the price wanders on a Brownian bridge.
    th = 0 if hi == opn else n if hi == close else rng.randint(1, n - 1)
    tl = 0 if lo == opn else n if lo == close else rng.randint(1, n - 1)
    if tl == th and 0 < th < n:
        tl = th + 1 if th + 1 < n else th - 1
    points = sorted({th: hi, tl: lo, 0: opn, n: close}.items())
    step = 0.5 * (hi - lo) / math.sqrt(n)
    path = [opn]
    for (a, pa), (b, pb) in zip(points, points[1:]):
        w = [0.0]
        for _ in range(b - a):
            w.append(w[-1] + rng.gauss(0, step))
        for j in range(1, b - a + 1):
            p = pa + (pb - pa) * j / (b - a) + w[j] - w[-1] * j / (b - a)
            p = 2 * hi - p if p > hi else 2 * lo - p if p < lo else p  # turned back at the high and low
            path.append(min(max(round(p, dec), lo), hi))
    weights = [(1 + 2 * math.exp(-i / 20) + 1.5 * math.exp(-(n - i) / 20)) * rng.uniform(0.5, 1.5) for i in range(n)]
    total = sum(weights)
    vols = [int(vol * x / total) for x in weights]
    vols[-1] += vol - sum(vols)
    out = []
    for i, (s, t, k) in enumerate(times):
        o, c = path[i], path[i + 1]
        out.append(["%02d%02d" % divmod(t, 60), o, c, max(o, c), min(o, c), vols[i], s, k])
    return out


def fmt(x, code):
    return "%.3f" % x if kind(code) in ("fund", "cbond") else "%.2f" % x


def last_bar(code):
    return walk(code)[-1]


def unknown_param():
    return body_json(200, {"code": -1, "msg": "param error", "data": []})


def fqkline(req, method, path, q, body):
    """GET /appstock/app/fqkline/get?param=CODE,day,START,END,COUNT,FQ: the last COUNT daily bars in
    START..END (either may be empty), under data.CODE.{fq}day ("day" for an index or without fq)."""
    if path != "/appstock/app/fqkline/get":
        return not_found()
    p = (q.get("param", "").split(",") + [""] * 6)[:6]
    full, period, start, end, count, fq = p
    code = full.lower()
    if code not in STOCKS or period != "day":
        return unknown_param()
    n = min(max(as_int(count, 320), 1), 2000)
    rows = [b for b in walk(code) if (not start or b[0] >= start) and (not end or b[0] <= end)][-n:]
    key = "day" if kind(code) == "index" or fq not in ("qfq", "hfq") else fq + "day"
    return body_json(200, {"code": 0, "msg": "", "data": {full: {
        key: [[b[0], fmt(b[1], code), fmt(b[2], code), fmt(b[3], code), fmt(b[4], code), "%.3f" % b[5]] for b in rows]}}})


def mkline(req, method, path, q, body):
    """GET /appstock/app/kline/mkline?param=CODE,mN,END,COUNT: the last COUNT N-minute bars up to the
    day END (empty: today), under data.CODE.mN as [YYYYMMDDHHMM, open, close, high, low, volume]."""
    if path != "/appstock/app/kline/mkline":
        return not_found()
    full, period, end, count = (q.get("param", "").split(",") + [""] * 4)[:4]
    code = full.lower()
    step = {"m1": 1, "m5": 5, "m15": 15, "m30": 30, "m60": 60}.get(period)
    if code not in STOCKS or not step:
        return unknown_param()
    n = min(max(as_int(count, 320), 1), 2000)
    end = end.replace("-", "")
    days = [b for b in walk(code) if not end or b[0].replace("-", "") <= end]
    out = []
    for bar in reversed(days):
        groups = {}  # each session in steps of `step` minutes, stamped with its last minute
        for m in minutes(code, bar):
            groups.setdefault((m[6], m[7] // step), []).append(m)
        out[:0] = [[bar[0].replace("-", "") + g[-1][0], fmt(g[0][1], code), fmt(g[-1][2], code),
                    fmt(max(x[3] for x in g), code), fmt(min(x[4] for x in g), code), "%.2f" % sum(x[5] for x in g)]
                   for g in groups.values()]
        if len(out) >= n:
            break
    return body_json(200, {"code": 0, "msg": "", "data": {full: {period: out[-n:]}}})


def qt(req, method, path, q, body):
    """GET /q=CODE[,CODE...]: one line v_CODE="f0~name~digits~price~...~pct~..."; per code, in GBK."""
    if not path.startswith("/q="):
        return not_found()
    lines = []
    for full in unquote(path[3:]).split(","):
        code = full.lower()
        if code not in STOCKS:
            lines.append('v_pv_none_match="1";')
            continue
        date, opn, close, hi, lo, vol, prev = last_bar(code)
        f = [""] * 50
        f[0] = {"sh": "1", "sz": "51", "bj": "62", "hk": "100", "us": "200"}[code[:2]]
        f[1], f[2] = STOCKS[code][0], full[2:]
        f[3], f[4], f[5], f[6] = fmt(close, code), fmt(prev, code), fmt(opn, code), str(vol)
        f[30] = date.replace("-", "") + ("160000" if code[:2] in ("hk", "us") else "150000")
        f[31], f[32] = fmt(close - prev, code), "%.2f" % ((close / prev - 1) * 100)
        f[33], f[34] = fmt(hi, code), fmt(lo, code)
        lines.append('v_%s="%s";' % (full, "~".join(f)))
    return 200, "text/html; charset=GBK", ("\n".join(lines) + "\n").encode("gbk")


def sina_referer(req):
    return "sina.com.cn" in req.headers.get("Referer", "")


def sina_daily(req, method, path, q, body):
    """GET /usstock/api/jsonp_v2.php/CALLBACK/US_MinKService.getDailyK?symbol=SYM: every daily bar as
    CALLBACK([{"d","o","h","l","c","v"}...]); an unknown symbol gives CALLBACK(null)."""
    m = re.fullmatch(r"/usstock/api/jsonp_v2\.php/([^/]+)/US_MinKService\.getDailyK", path)
    if not m:
        return not_found()
    if not sina_referer(req):
        return 403, "text/plain", b"Forbidden"
    code = "us" + q.get("symbol", "").lower()
    rows = None
    if code in STOCKS:
        rows = [{"d": b[0], "o": fmt(b[1], code), "h": fmt(b[3], code), "l": fmt(b[4], code),
                 "c": fmt(b[2], code), "v": str(b[5])} for b in walk(code)]
    text = "%s(%s);" % (unquote(m.group(1)), json.dumps(rows, separators=(",", ":")))
    return 200, "application/javascript; charset=GBK", text.encode("gbk")


def sina_hq(req, method, path, q, body):
    """GET /list=gb_SYM[,...]: var hq_str_gb_SYM="name,price,pct,time,change,open,high,low,..."; in GBK."""
    if not path.startswith("/list="):
        return not_found()
    if not sina_referer(req):
        return 403, "text/plain", b"Forbidden"
    lines = []
    for sym in unquote(path[6:]).split(","):
        code = "us" + sym.lower().removeprefix("gb_")
        f = []
        if sym.lower().startswith("gb_") and code in STOCKS:
            date, opn, close, hi, lo, vol, prev = last_bar(code)
            f = [STOCKS[code][0], "%.4f" % close, "%.2f" % ((close / prev - 1) * 100), date + " 16:00:00",
                 "%.4f" % (close - prev), "%.4f" % opn, "%.4f" % hi, "%.4f" % lo, "0", "0", str(vol)]
        lines.append('var hq_str_%s="%s";' % (sym, ",".join(f)))
    return 200, "application/javascript; charset=GBK", ("\n".join(lines) + "\n").encode("gbk")


# ------------------------------------------------------------------------------ server

HOSTS = {
    "rank.example": rank_api,
    "fxtrainer.example": msg_api,
    "trainer.example": wb_api,
    "updates.example": update_api,
    "api.trainer.example": user_api,
    "web.ifzq.gtimg.cn": fqkline,
    "ifzq.gtimg.cn": mkline,
    "qt.gtimg.cn": qt,
    "stock.finance.sina.com.cn": sina_daily,
    "hq.sinajs.cn": sina_hq,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        u = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        body = self.rfile.read(as_int(self.headers.get("Content-Length"), 0))
        api = HOSTS.get(host)
        try:
            status, ctype, data = api(self, method, u.path, q, body) if api else body_json(421, {"error": "unknown host"})
        except Exception as e:  # a broken data file, for one
            self.log_error("%s: %r", host, e)
            status, ctype, data = body_json(500, {"ok": False, "error": "server error"})
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt_, *args):
        host = self.headers.get("Host", "-") if getattr(self, "headers", None) else "-"
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), host, fmt_ % args))


def main():
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    srv = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    # The handshake runs on the connection's own thread, at its first read.
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    print("stubs listening on %s:%d" % srv.server_address, file=sys.stderr, flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
