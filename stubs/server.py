# Stand-in for the family backend behind ElderApi, for runs and tests on this machine; not the real server.
# Run: python3 stubs/server.py PORT (http://127.0.0.1:PORT/api/...). Seed: seed.json beside this file.
# State is in memory only. Answers are HTTP 200 {"code":0,"msg":"","data":..}; errors: code 400/401/404.
import json, os, re, secrets, sys, threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(__file__), "seed.json"), encoding="utf-8") as f:
    DB = json.load(f)
DB.update(codes={}, tokens={}, devices={}, heartbeats={}, reports=[], sos=[], feedback={})
LOCK = threading.Lock()
NUM = (int, float)
INVITE_KEYS = ("id", "familyId", "familyName", "role", "inviterId", "token", "expiresAt")

class Err(Exception):  # Err(code, msg) is answered as {"code": code, "msg": msg, "data": null}
    pass

def need(body, **types):
    # code 400 unless each named field is present, non-empty and of the given type
    for key, t in types.items():
        v = body.get(key)
        if isinstance(v, bool) or not isinstance(v, t) or v == "":
            raise Err(400, "参数错误: " + key)

def pick(d, keys):
    return {k: d.get(k) for k in keys}

def find(items, item_id, what):
    for x in items:
        if x["id"] == item_id:
            return x
    raise Err(404, what + "不存在")

def now():
    return datetime.now().strftime("%Y-%m-%dT%H:%M:%S")

def families_of(uid):
    return [f for f in DB["families"] if any(m["userId"] == uid for m in f["members"])]

def today_for(uid):
    # enabled plans of this elder that cover today, and one record per plan time
    day = now()[:10]
    plans = [p for p in DB["plans"] if p["elderId"] == uid and p["enabled"]
             and (p["startDate"] or day) <= day <= (p["endDate"] or day)]
    records = []
    for p in plans:
        for i, t in enumerate(json.loads(p["times"])):
            rid = p["id"] * 100 + i
            fb = DB["feedback"].get((day, rid), {})
            records.append({"id": rid, "planId": p["id"], "elderId": uid, "scheduledAt": f"{day}T{t}:00",
                            "actualAt": fb.get("actualAt"), "status": fb.get("status", "PENDING")})
    return plans, records

def sms(uid, b):
    need(b, phone=str)
    code = f"{secrets.randbelow(1000000):06d}"
    DB["codes"][b["phone"]] = code
    print(f"SMS code for {b['phone']}: {code}", flush=True)
    return "ok"

def login(uid, b):
    need(b, phone=str, code=str)
    user = next((u for u in DB["users"] if u.get("phone") == b["phone"]), None)
    if user is None:
        raise Err(404, "用户不存在")
    if DB["codes"].get(b["phone"]) != b["code"]:
        raise Err(401, "验证码错误")
    del DB["codes"][b["phone"]]
    token = secrets.token_hex(16)
    DB["tokens"][token] = user["id"]
    families = families_of(user["id"])
    return {"token": token, "userId": user["id"], "familyId": families[0]["id"] if families else None,
            "role": user["role"], "nickname": user["nickname"]}

def device_register(uid, b):
    need(b, deviceNo=str)
    DB["devices"][b["deviceNo"]] = dict(b, userId=uid)
    return {"deviceNo": b["deviceNo"]}

def heartbeat(uid, b):
    need(b, deviceNo=str)
    DB["heartbeats"][b["deviceNo"]] = now()
    return {"deviceNo": b["deviceNo"]}

def location_report(uid, b):
    need(b, elderId=int, points=list)
    DB["reports"].append(dict(b, receivedAt=now()))
    return {"count": len(b["points"])}

def sos(uid, b):
    need(b, elderId=int, lat=NUM, lng=NUM)
    DB["sos"].append(dict(b, id=len(DB["sos"]) + 1, at=now()))
    return len(DB["sos"])

def nav_list(uid, b):
    return [p for f in families_of(uid) for p in f["places"]]

def nav_save(uid, b):
    need(b, familyId=int, type=str, name=str, lat=NUM, lng=NUM)
    places = find(families_of(uid), b["familyId"], "家庭")["places"]
    homes = [p for p in places if p["type"] == "HOME"]
    if b["type"] == "HOME" and homes:
        place = homes[0]
    else:
        place = {"id": max([p["id"] for f in DB["families"] for p in f["places"]], default=0) + 1}
        places.append(place)
    place.update(type=b["type"], name=b["name"], latitude=b["lat"], longitude=b["lng"], address=b.get("address", ""))
    return place

def elder_today(uid, b):
    plans, records = today_for(uid)
    return {"plans": plans, "records": records}

def feedback(uid, b):
    need(b, recordId=int, scheduledAt=str, status=str)
    find(today_for(uid)[1], b["recordId"], "用药记录")
    DB["feedback"][(now()[:10], b["recordId"])] = {"status": b["status"], "actualAt": now()}
    return {"recordId": b["recordId"], "status": b["status"]}

def pending_invites(uid, b):
    return [pick(i, INVITE_KEYS) for i in DB["invites"] if i["userId"] == uid and not i["accepted"]]

def accept_invite(uid, b, invite_id):
    invite = find([i for i in DB["invites"] if i["userId"] == uid and not i["accepted"]], int(invite_id), "邀请")
    family = find(DB["families"], invite["familyId"], "家庭")
    member_id = max(m["memberId"] for f in DB["families"] for m in f["members"]) + 1
    family["members"].append({"memberId": member_id, "userId": uid, "role": invite["role"], "relation": ""})
    invite["accepted"] = True
    return {"familyId": family["id"]}

def my_families(uid, b):
    return [{"familyId": f["id"], "name": f["name"], "role": m["role"]}
            for f in families_of(uid) for m in f["members"] if m["userId"] == uid]

def realtime(uid, b, elder_id):
    window = find(DB["users"], int(elder_id), "用户").get("realtime")
    if window and window["from"] <= now()[11:16] <= window["to"]:
        return {"realtime": True, "realtimeUntil": f"{now()[:10]}T{window['to']}:00"}
    return {"realtime": False, "realtimeUntil": None}

def family_detail(uid, b, family_id):
    family = find(DB["families"], int(family_id), "家庭")
    members = [dict(m, phone=find(DB["users"], m["userId"], "用户").get("phone")) for m in family["members"]]
    return {"familyId": family["id"], "name": family["name"], "createUserId": family["createUserId"], "members": members}

# Request line (method and path regex) -> handler; all but sms and login need "Authorization: Bearer <token>"
ROUTES = {
    "POST /api/auth/sms": sms,
    "POST /api/auth/login": login,
    "POST /api/device/register": device_register,
    "POST /api/device/heartbeat": heartbeat,
    "POST /api/location/report": location_report,
    "POST /api/location/sos": sos,
    "GET /api/nav/elder": nav_list,
    "POST /api/nav/save": nav_save,
    "GET /api/medication/elder/today": elder_today,
    "POST /api/medication/feedback": feedback,
    "GET /api/family/invite/pending": pending_invites,
    r"POST /api/family/invite/(\d+)/accept": accept_invite,
    "GET /api/auth/my-families": my_families,
    r"GET /api/location/realtime/(\d+)": realtime,
    r"GET /api/family/(\d+)": family_detail,
}

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass  # answer() prints its own line per request

    def answer(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        print(self.command, self.path, raw.decode("utf-8", "replace"), flush=True)
        try:
            with LOCK:
                out = {"code": 0, "msg": "", "data": self.route(raw)}
        except Err as e:
            out = {"code": e.args[0], "msg": e.args[1], "data": None}
        body = json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = answer

    def route(self, raw):
        for line, handler in ROUTES.items():
            match = re.fullmatch(line, f"{self.command} {self.path}")
            if match:
                break
        else:
            raise Err(404, "接口不存在: " + self.path)
        uid = None
        if handler not in (sms, login):
            auth = self.headers.get("Authorization", "")
            uid = DB["tokens"].get(auth[7:]) if auth.startswith("Bearer ") else None
            if uid is None:
                raise Err(401, "未登录或登录已过期")
        try:
            body = json.loads(raw or "{}")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            raise Err(400, "JSON 格式错误")
        return handler(uid, body, *match.groups())

if __name__ == "__main__":
    port = int(sys.argv[1])
    print(f"ElderApi stand-in on http://127.0.0.1:{port}/api/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
