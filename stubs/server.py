#!/usr/bin/env python3
"""Stand-in for the BradaLix app's server, for local runs and tests.

Standard library only, listens on 127.0.0.1, keeps everything in memory (seeded from
data.json next to this file; nothing is written back). Verification and reset codes are
printed to stdout as "verify code for EMAIL: CODE" / "reset code for EMAIL: CODE".
Usage: python3 stubs/server.py [--port N] [--data FILE]   (default port 18765)
"""
import argparse, hashlib, json, os, re, secrets, string, struct, threading, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

TZ = timezone(timedelta(hours=8))
ADMIN = "admin@mail.example"
MAX_UPLOAD = 10 * 1024 * 1024
LOCK = threading.RLock()
S = {}  # all state
BASE = "http://127.0.0.1:18765"


def now():
    return datetime.now(TZ).isoformat(timespec="seconds")


def log(msg):
    print(msg, flush=True)


class ApiError(Exception):
    def __init__(self, code, detail):
        super().__init__(detail)
        self.code, self.detail = code, detail


def hash_pw(pw, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.pbkdf2_hmac("sha256", pw.encode(), salt.encode(), 2000).hex()


def check_pw(pw, stored):
    return secrets.compare_digest(hash_pw(pw, stored.split("$", 1)[0]), stored)


def placeholder_png(seed, w=60, h=80):
    """One-colour PNG: cover art for catalogue entries."""
    d = hashlib.md5(seed.encode()).digest()
    rgb = bytes((80 + d[0] % 150, 80 + d[1] % 150, 80 + d[2] % 150))
    raw = b"".join(b"\x00" + rgb * w for _ in range(h))
    chunk = lambda t, b: struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def load(path):
    with open(path, encoding="utf-8") as f:
        d = json.load(f)
    S.update(data=d, users={}, tokens={}, codes={}, books={}, uploads={}, jobs={}, job_seq=0,
             articles={}, stock=None, toutiao=None, drafts=[], needs=list(d["needs"]),
             orders={o["order_no"]: dict(o) for o in d["orders"]},
             catalogue={c["isbn"]: c for c in d["catalogue"]})
    for u in d["users"]:
        u = {"verified": True, "contact": "", "credit_score": 100, **u}
        u["pw"] = hash_pw(u.pop("password"))
        S["users"][u["email"].lower()] = u
    for b in d["books"]:
        S["books"][str(int(b["id"]))] = dict(b, id=str(int(b["id"])))
    S["book_seq"] = max([int(i) for i in S["books"]] + [0])
    for isbn in S["catalogue"]:
        S["uploads"]["cover-%s.png" % isbn] = (placeholder_png(isbn), "image/png")


# --- helpers

def absurl(u):
    return BASE + u if u and u.startswith("/") else (u or "")


def text(body, key, label=None, required=False, maxlen=2000):
    v, label = body.get(key), label or key
    v = "" if v is None else str(v) if type(v) in (int, float) else v
    if not isinstance(v, str):
        raise ApiError(400, label + " 格式不正确")
    v = v.strip()
    if required and not v:
        raise ApiError(400, label + " 不能为空")
    if len(v) > maxlen:
        raise ApiError(400, label + " 过长")
    return v


def norm_isbn(s):
    return re.sub(r"[^0-9Xx]", "", s or "").upper()


def int_param(q, key, default, lo=1, hi=500):
    try:
        return max(lo, min(hi, int(q.get(key, default))))
    except ValueError:
        raise ApiError(400, "%s 必须是整数" % key)


def matches(query, *fields):
    hay = " ".join(f if isinstance(f, str) else " ".join(f) for f in fields).casefold()
    return all(t in hay for t in query.casefold().split())


def new_code(kind, email):
    code = "%06d" % secrets.randbelow(1000000)
    S["codes"][(kind, email)] = (code, datetime.now(TZ) + timedelta(minutes=30))
    log("%s code for %s: %s" % (kind, email, code))


def take_code(kind, email, code):
    c = S["codes"].get((kind, email))
    if not c or c[1] < datetime.now(TZ) or not secrets.compare_digest(c[0], code):
        raise ApiError(400, "验证码错误或已过期")
    del S["codes"][(kind, email)]


def email_of(body):
    e = text(body, "email", "邮箱", True, 200).lower()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", e):
        raise ApiError(400, "邮箱格式不正确")
    return e


def password_of(body, key):
    p = body.get(key)
    if not isinstance(p, str) or len(p) < 8:
        raise ApiError(400, "密码至少 8 位")
    return p


# --- request wrapper

class Req:
    def __init__(self, h, m, q, raw):
        self.h, self.m, self.q, self.raw = h, m, q, raw

    def body(self):
        if not self.raw.strip():
            return {}
        try:
            b = json.loads(self.raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "请求体不是有效的 JSON")
        if not isinstance(b, dict):
            raise ApiError(400, "请求体必须是 JSON 对象")
        return b

    def user(self):
        a = self.h.headers.get("Authorization", "")
        tok = a[7:].strip() if a[:7].lower() == "bearer " else ""
        email = S["tokens"].get(tok)
        if not email or email not in S["users"]:
            raise ApiError(401, "未登录或令牌无效，请重新登录")
        return S["users"][email]

    def admin(self):
        u = self.user()
        if u["email"].lower() != ADMIN:
            raise ApiError(403, "仅管理员可访问")
        return u


# --- accounts

def register(r):
    b = r.body()
    email, nick = email_of(b), text(b, "nickname", "昵称", True, 40)
    pw = password_of(b, "password")
    if email in S["users"]:
        raise ApiError(400, "该邮箱已注册")
    S["users"][email] = dict(email=email, nickname=nick, pw=hash_pw(pw), contact="", verified=False,
                             created_at=now(), credit_score=100)
    new_code("verify", email)
    return {"message": "注册成功，验证码已发送到邮箱"}


def verify_email(r):
    b = r.body()
    email, code = email_of(b), text(b, "code", "验证码", True, 20)
    u = S["users"].get(email)
    if not u:
        raise ApiError(400, "该邮箱未注册")
    if u["verified"]:
        raise ApiError(400, "该邮箱已完成验证")
    take_code("verify", email, code)
    u["verified"] = True
    return {"message": "邮箱验证成功"}


def resend(r):
    email = email_of(r.body())
    u = S["users"].get(email)
    if not u:
        raise ApiError(400, "该邮箱未注册")
    if u["verified"]:
        raise ApiError(400, "该邮箱已完成验证")
    new_code("verify", email)
    return {"message": "验证码已重新发送"}


def login(r):
    b = r.body()
    email = email_of(b)
    pw = b.get("password") if isinstance(b.get("password"), str) else ""
    u = S["users"].get(email)
    if not u or not check_pw(pw, u["pw"]):
        raise ApiError(400, "邮箱或密码错误")
    if not u["verified"]:
        raise ApiError(400, "邮箱未验证")
    tok = secrets.token_urlsafe(24)
    S["tokens"][tok] = email
    return {"access_token": tok, "token_type": "bearer"}


def forgot(r):
    email = email_of(r.body())
    if email not in S["users"]:
        raise ApiError(400, "该邮箱未注册")
    new_code("reset", email)
    return {"message": "重置验证码已发送到邮箱"}


def reset(r):
    b = r.body()
    email, code = email_of(b), text(b, "code", "验证码", True, 20)
    pw = password_of(b, "new_password")
    u = S["users"].get(email)
    if not u:
        raise ApiError(400, "该邮箱未注册")
    take_code("reset", email, code)
    u.update(pw=hash_pw(pw), verified=True)
    for t in [t for t, e in S["tokens"].items() if e == email]:
        del S["tokens"][t]  # old sessions end with the old password
    return {"message": "密码已重置"}


def me_view(u):
    return {"email": u["email"], "nickname": u["nickname"], "contact": u["contact"]}


def me(r):
    return me_view(r.user())


def patch_me(r):
    u, b = r.user(), r.body()
    if "contact" not in b:
        raise ApiError(400, "缺少 contact 字段")
    u["contact"] = text(b, "contact", "联系方式", maxlen=100)
    if "nickname" in b:
        u["nickname"] = text(b, "nickname", "昵称", True, 40)
    return me_view(u)


# --- books

BOOK_FIELDS = ("isbn", "title", "author", "condition", "city", "description", "cover_url", "contact")


def book_view(b):
    owner = S["users"].get(b["owner"], {})
    return {"id": b["id"], "title": b["title"], "author": b["author"], "isbn": b["isbn"],
            "cover_url": absurl(b["cover_url"]), "condition": b["condition"], "city": b["city"],
            "description": b["description"], "owner_nickname": owner.get("nickname", ""),
            "owner_contact": b["contact"] or owner.get("contact", "")}


def book_fields(b, partial):
    out = {}
    for k in BOOK_FIELDS:
        if partial and k not in b:
            continue
        out[k] = text(b, k, {"isbn": "ISBN", "title": "书名"}.get(k), k == "title", 2000)
    if "isbn" in out:
        out["isbn"] = norm_isbn(out["isbn"])
        if len(out["isbn"]) < 10:
            raise ApiError(400, "ISBN 至少 10 位")
    if not partial and not out["condition"]:
        out["condition"] = "九成新"
    return out


def add_book(r):
    u, b = r.user(), r.body()
    f = book_fields(b, False)
    S["book_seq"] += 1
    bid = str(S["book_seq"])
    S["books"][bid] = dict(f, id=bid, owner=u["email"])
    return book_view(S["books"][bid])


def own_book(r):
    u = r.user()
    bk = S["books"].get(r.m.group(1))
    if not bk:
        raise ApiError(404, "书不存在")
    if bk["owner"] != u["email"]:
        raise ApiError(403, "只能修改自己上架的书")
    return bk


def patch_book(r):
    bk = own_book(r)
    bk.update(book_fields(r.body(), True))
    return book_view(bk)


def delete_book(r):
    del S["books"][own_book(r)["id"]]
    return {"message": "已下架"}


def newest(books):
    return sorted(books, key=lambda b: -int(b["id"]))  # ids only grow


def my_books(r):
    u = r.user()
    return {"items": [book_view(b) for b in newest(b for b in S["books"].values() if b["owner"] == u["email"])]}


def discover(r):
    u, q = r.user(), r.q.get("q", "").strip()
    sel = [b for b in S["books"].values() if b["owner"] != u["email"]
           and (not q or matches(q, b["title"], b["author"], b["isbn"]))]
    return {"items": [book_view(b) for b in newest(sel)]}


def known_isbn(isbn):
    # catalogue first, then the newest listed book with that ISBN
    c = S["catalogue"].get(isbn)
    if c:
        return c["title"], list(c["authors"]), absurl("/api/uploads/files/cover-%s.png" % isbn)
    for b in newest(S["books"].values()):
        if b["isbn"] == isbn:
            return b["title"], [b["author"]] if b["author"] else [], absurl(b["cover_url"])
    return None


def meta_lookup(r):
    r.user()
    isbn = norm_isbn(r.q.get("isbn", ""))
    if len(isbn) < 10:
        raise ApiError(400, "ISBN 至少 10 位")
    k = known_isbn(isbn)
    if not k:
        return {"found": False, "isbn": isbn, "title": "", "author": "", "cover_url": ""}
    return {"found": True, "isbn": isbn, "title": k[0], "author": "、".join(k[1]), "cover_url": k[2]}


def public_isbn(r):
    """The public book-metadata route (books API shape): {"ISBN:<isbn>": {...}}, {} when unknown."""
    key = r.q.get("bibkeys", "")
    c = S["catalogue"].get(norm_isbn(key.split(":", 1)[-1]))
    if not c:
        return {}
    return {key: {"title": c["title"], "authors": [{"name": a} for a in c["authors"]],
                  "cover": {"medium": absurl("/api/uploads/files/cover-%s.png" % c["isbn"])}}}


def upload(r):
    r.user()
    ct = r.h.headers.get("Content-Type", "")
    m = re.search(r'boundary="?([^";]+)"?', ct)
    if not ct.lower().startswith("multipart/form-data") or not m:
        raise ApiError(400, "需要 multipart/form-data")
    for part in r.raw.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part[2:].partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        if not re.search(r'name="file"', head):
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        if not data:
            raise ApiError(400, "文件为空")
        fn = re.search(r'filename="([^"]*)"', head)
        ext = os.path.splitext(fn.group(1) if fn else "")[1].lower()
        ext = ext if ext in (".jpg", ".jpeg", ".png", ".webp", ".gif") else ".jpg"
        pt = re.search(r"content-type:\s*(image/[\w.+-]+)", head, re.I)
        name = secrets.token_hex(8) + ext
        S["uploads"][name] = (data, pt.group(1) if pt else "image/jpeg")
        return {"url": "/api/uploads/files/" + name}
    raise ApiError(400, "缺少 file 字段")


def get_file(r):
    f = S["uploads"].get(r.m.group(1))
    if not f:
        raise ApiError(404, "文件不存在")
    return ("file",) + f  # ?thumb=1 gets the same bytes


# --- feeds

def topic_view(kind, it, rank):
    return {"rank": rank, "title": it["title"], "summary": it["summary"], "source": it["source"],
            "url": absurl("/api/feeds/%s/%s" % (kind, it["key"])), "tag": it["tag"]}


def build(kind, n=None):
    items = sorted(S["data"][kind]["items"], key=lambda i: -i.get("hot", 0))[:n]
    return {"at": now(), "items": items}


def stock_schedule(r):
    return {"label": S["data"]["stock"]["schedule"]}


def stock_fetch(r):
    b = r.body()
    q = text(b, "query", "关键词", maxlen=100)
    if b.get("refresh") or not S["stock"]:
        S["stock"] = build("stock")
    snap = S["stock"]
    sel = [i for i in snap["items"] if not q or matches(q, i["title"], i["summary"], i["tag"])]
    digest = "共 %d 条要闻" % len(snap["items"])
    if q:
        digest += "，与「%s」相关 %d 条" % (q, len(sel))
    return {"article_title": "%s（%s）" % (S["data"]["stock"]["article_title"], snap["at"][5:10]),
            "digest": digest, "updated_at": snap["at"],
            "topics": [topic_view("stock", i, n) for n, i in enumerate(sel, 1)]}


def toutiao_view():
    snap = S["toutiao"]
    topics = [topic_view("toutiao", i, n) for n, i in enumerate(snap["items"], 1)]
    tags = sorted({i["tag"] for i in snap["items"]})
    return {"article_title": S["data"]["toutiao"]["article_title"], "updated_at": snap["at"],
            "digest": "按热度选出 %d 篇，涵盖：%s" % (len(topics), "、".join(tags)),
            "count": len(topics), "topics": topics}


def toutiao_top10(r):
    if r.q.get("refresh", "").lower() in ("1", "true", "yes") or not S["toutiao"]:
        S["toutiao"] = build("toutiao", 10)
    return toutiao_view()


def toutiao_publish(r):
    r.body()
    if not S["toutiao"]:
        S["toutiao"] = build("toutiao", 10)
    topics = toutiao_view()["topics"]
    S["drafts"].extend(dict(t, created_at=now()) for t in topics)
    n = len(topics)
    return {"total": n, "draft_only": n,
            "message": "已创建 %d 篇草稿（共 %d 篇），请到微信公众平台草稿箱发布" % (n, n)}


def wechat_account(r):
    w = S["data"]["wechat"]
    return {"name": w["name"], "hint": w["hint"]}


def wechat_sync(r):
    b = r.body()
    mx = b.get("max_items", 30)
    if not isinstance(mx, int) or isinstance(mx, bool):
        raise ApiError(400, "max_items 必须是整数")
    drafts = bool(b.get("include_drafts", False))
    src = [a for a in S["data"]["wechat"]["articles"] if drafts or not a.get("draft")]
    src = sorted(src, key=lambda a: -a["publish_time"])[:max(0, min(mx, 100))]
    new = [a for a in src if a["key"] not in S["articles"]]
    for a in new:
        S["articles"][a["key"]] = dict(a, synced_at=now())
    return {"synced": len(src), "inserted": len(new)}


def wechat_list(r):
    q = r.q.get("q", "").strip()
    sel = [a for a in S["articles"].values()
           if not q or matches(q, a["title"], a["summary"], a["keywords"], a["etf_codes"])]
    sel.sort(key=lambda a: -a["publish_time"])
    return {"items": [{"id": a["key"], "title": a["title"], "summary": a["summary"],
                       "etf_codes": a["etf_codes"], "keywords": a["keywords"],
                       "source": "draft" if a.get("draft") else "published",
                       "url": absurl("/api/feeds/wechat/" + a["key"]),
                       "publish_time": a["publish_time"]} for a in sel]}


def wechat_get(r):
    a = S["articles"].get(r.m.group(1))
    if not a:
        raise ApiError(404, "文章不存在")
    return {"id": a["key"], "title": a["title"], "content_text": a["content_text"],
            "url": absurl("/api/feeds/wechat/" + a["key"]), "publish_time": a["publish_time"]}


def feed_source(r):
    # what a topic url opens: the item as its stand-in outside source holds it
    kind, key = r.m.group(1), r.m.group(2)
    src = S["data"][kind]["articles" if kind == "wechat" else "items"]
    for it in src:
        if it["key"] == key:
            return {"title": it["title"], "source": it.get("source", S["data"]["wechat"]["name"]),
                    "content_text": it.get("content_text", it["summary"])}
    raise ApiError(404, "not found")


# --- cloud agent

def configured():
    return bool(os.environ.get("CURSOR_API_KEY", "").strip())


def cursor_config(r):
    return {"configured": configured(),
            "hint": "本地替身：任务在读取时推进状态" if configured() else "请在服务器环境变量中设置 CURSOR_API_KEY 后重启服务",
            "default_repo_url": os.environ.get("CURSOR_REPO_URL") or S["data"]["cursor"]["default_repo_url"]}


def job_view(j):
    return {k: v for k, v in j.items() if k not in ("owner", "seq")}


def advance(j):
    if j["status"] == "queued":
        j["status"] = "running"
    elif j["status"] == "running":
        j["status"] = "finished"
        lines = ["已完成任务：%s" % j["prompt"]] + ["续聊：%s" % m for m in j["followups"]]
        lines.append("共处理 %d 条指令；%s" % (1 + len(j["followups"]),
                     "已创建 PR 草稿" if j["auto_create_pr"] else "未创建 PR（仅修改分支）"))
        j["result_text"] = "\n".join(lines)
    else:
        return
    j["updated_at"] = now()


def cursor_start(r):
    u, b = r.user(), r.body()
    if not configured():
        raise ApiError(400, "服务器未配置 CURSOR_API_KEY")
    prompt = text(b, "prompt", "任务描述", maxlen=5000)
    if len(prompt) < 3:
        raise ApiError(400, "任务描述至少 3 个字")
    S["job_seq"] += 1
    jid = "job-%d-%s" % (S["job_seq"], secrets.token_hex(3))
    S["jobs"][jid] = j = dict(job_id=jid, prompt=prompt, status="queued", owner=u["email"], seq=S["job_seq"],
                              cursor_agent_id="bc-" + secrets.token_hex(6), result_text="", error_message="",
                              dashboard_url="", updated_at=now(), created_at=now(),
                              auto_create_pr=bool(b.get("auto_create_pr")), followups=[])
    return job_view(j)


def cursor_list(r):
    u = r.user()
    js = sorted((j for j in S["jobs"].values() if j["owner"] == u["email"]), key=lambda j: -j["seq"])
    for j in js:
        advance(j)
    return {"jobs": [job_view(j) for j in js]}


def own_job(r):
    u = r.user()
    j = S["jobs"].get(r.m.group(1))
    if not j or j["owner"] != u["email"]:
        raise ApiError(404, "任务不存在")
    return j


def cursor_get(r):
    j = own_job(r)
    advance(j)
    return job_view(j)


def cursor_followup(r):
    j, b = own_job(r), r.body()
    msg = text(b, "message", "续聊内容", True, 5000)
    j["followups"].append(msg)
    j.update(status="running", result_text="", error_message="", updated_at=now())
    return job_view(j)


# --- admin

def admin_needs(r):
    r.admin()
    n = int_param(r.q, "limit", 100)
    items = sorted(S["needs"], key=lambda x: x["created_at"], reverse=True)[:n]
    return {"items": [{k: x.get(k, "") for k in ("category", "pain", "contact", "created_at")} for x in items]}


def admin_users(r):
    r.admin()
    n = int_param(r.q, "limit", 100)
    us = sorted(S["users"].values(), key=lambda u: u["created_at"], reverse=True)[:n]
    return {"items": [{"nickname": u["nickname"], "email": u["email"], "contact": u["contact"],
                       "created_at": u["created_at"], "credit_score": u["credit_score"],
                       "verified": u["verified"]} for u in us]}


def admin_orders(r):
    r.admin()
    n, st = int_param(r.q, "limit", 50), r.q.get("status", "").strip()
    os_ = sorted((o for o in S["orders"].values() if not st or o["status"] == st),
                 key=lambda o: o["created_at"], reverse=True)[:n]
    return {"items": [{k: o.get(k, "") for k in ("order_no", "title", "amount", "status", "created_at")}
                      for o in os_]}


def admin_paid(r):
    r.admin()
    o = S["orders"].get(r.m.group(1).strip())
    if not o:
        raise ApiError(404, "订单不存在")
    if o["status"] != "pending":
        raise ApiError(400, "订单已确认过")
    pwd = "".join(secrets.choice(string.ascii_letters + string.digits) for _ in range(8))
    o.update(status="paid", paid_at=now(), pack_password=pwd)
    return {"order_no": o["order_no"], "status": "paid", "pack_password": pwd, "message": "已确认收款"}


# --- routing

ROUTES = [(m, re.compile(p), f) for m, p, f in [
    ("POST", r"/api/auth/register", register), ("POST", r"/api/auth/verify-email", verify_email),
    ("POST", r"/api/auth/resend-register", resend), ("POST", r"/api/auth/login", login),
    ("POST", r"/api/auth/forgot", forgot), ("POST", r"/api/auth/reset", reset),
    ("GET", r"/api/users/me", me), ("PATCH", r"/api/users/me", patch_me),
    ("POST", r"/api/books", add_book), ("GET", r"/api/books/mine", my_books),
    ("GET", r"/api/books/discover", discover),
    ("PATCH", r"/api/books/([^/]+)", patch_book), ("DELETE", r"/api/books/([^/]+)", delete_book),
    ("GET", r"/api/meta/lookup", meta_lookup), ("GET", r"/api/books", public_isbn),
    ("POST", r"/api/images/upload", upload), ("GET", r"/api/uploads/files/([A-Za-z0-9._-]+)", get_file),
    ("GET", r"/api/stock/schedule", stock_schedule), ("POST", r"/api/stock/fetch", stock_fetch),
    ("GET", r"/api/toutiao/finance/top10", toutiao_top10),
    ("POST", r"/api/toutiao/finance/publish-app", toutiao_publish),
    ("GET", r"/api/wechat/account", wechat_account), ("POST", r"/api/wechat/sync", wechat_sync),
    ("GET", r"/api/wechat/articles", wechat_list), ("GET", r"/api/wechat/articles/([^/]+)", wechat_get),
    ("GET", r"/api/feeds/(stock|toutiao|wechat)/([^/]+)", feed_source),
    ("GET", r"/api/cursor/config", cursor_config),
    ("POST", r"/api/cursor/agents", cursor_start), ("GET", r"/api/cursor/agents", cursor_list),
    ("GET", r"/api/cursor/agents/([^/]+)", cursor_get),
    ("POST", r"/api/cursor/agents/([^/]+)/followup", cursor_followup),
    ("GET", r"/api/admin/needs", admin_needs), ("GET", r"/api/admin/users", admin_users),
    ("GET", r"/api/paycode/admin/orders", admin_orders),
    ("POST", r"/api/paycode/admin/orders/([^/]+)/paid", admin_paid),
]]


class Handler(BaseHTTPRequestHandler):
    def do_any(self):
        u = urlsplit(self.path)
        path = unquote(u.path).rstrip("/") or "/"
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        try:
            n = int(self.headers.get("Content-Length") or 0)
            if n > MAX_UPLOAD:
                self.close_connection = True
                raise ApiError(413, "请求体过大")
            raw = self.rfile.read(n) if n > 0 else b""
            known = False
            for meth, rx, fn in ROUTES:
                m = rx.fullmatch(path)
                if m:
                    known = True
                    if meth == self.command:
                        with LOCK:
                            res = fn(Req(self, m, q, raw))
                        break
            else:
                raise ApiError(405, "method not allowed") if known else ApiError(404, "not found")
        except ApiError as e:
            res = (e.code, {"detail": e.detail})
        except Exception as e:
            log("error: %r" % e)
            res = (500, {"detail": "服务器内部错误"})
        if isinstance(res, tuple) and res[0] == "file":
            code, data, ctype = 200, res[1], res[2]
        else:
            code, obj = res if isinstance(res, tuple) else (200, res)
            data, ctype = json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PATCH = do_PUT = do_DELETE = do_any

    def log_request(self, code="-", size="-"):
        log("%s %s %s" % (self.command, self.path, code))

    def log_message(self, fmt, *args):
        log(fmt % args)


def main():
    global BASE
    ap = argparse.ArgumentParser(description="BradaLix stand-in server")
    ap.add_argument("--port", type=int, default=18765)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    a = ap.parse_args()
    load(a.data)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    BASE = "http://127.0.0.1:%d" % srv.server_address[1]
    log("stub server listening on " + BASE)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
