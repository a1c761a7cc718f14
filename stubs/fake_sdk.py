#!/usr/bin/env python3
"""Stand-in for the in-app SDK inside an app under test: its WebSocket server on the fake device.

Started by the fake adb (`am start` of an app whose package has the sdk flag) as
`python3 stubs/fake_sdk.py <state dir> <package>`; Python 3 standard library only, 127.0.0.1 only.
It takes the device port D an SDK takes (the port map entry for its package, else 7755), listens on a
free 127.0.0.1 port, records both through devstate.register_server (which writes D to the app's
files/devscenario-sdk-port) and exits once devstate.wanted() turns false (`am force-stop`, or the state
folder deleted).

Wire: RFC 6455 (handshake, masked client frames, fragments, ping/pong, close); the 101 reply carries
`X-DevScenario-Sdk-Identity: {"packageName", "pid", "processStartMs", "port", "version"}`. Each text
frame `{"id", "method", "params"}` is answered by `{"id": "<id as string>", "ok": true, "result": ...}`
or `{"id", "ok": false, "error": "..."}`; unknown methods give `Unknown method: <m>`. Every method works
on the device state through devstate (the same behaviour `adb shell input ...` has), so taps, input,
swipes and back keys are recorded by devstate while `rec.state` is "recording".
Tree JSON (dump, windowDump, recorded events) is devstate.sdk_tree: the format TreeParser.kt reads.
"""
import base64, hashlib, json, os, re, socket, struct, sys, threading, time

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import devstate as ds  # noqa: E402

VERSION = '1.0.0'
GUID = '258EAFA5-E914-47DA-95CA-C5AB0DC85B11'
H = PKG = None
PORT = 0
SEEN = {}  # idleWait: the last screen token looked at and since when it was unchanged


class SdkError(Exception):
    pass


# ---- screen as the app sees it -------------------------------------------------------------------------------

def front(d, what='this'):
    """Methods acting on the app's window need it in front, as an SDK needs a resumed Activity."""
    if d['fg'] != PKG:
        raise SdkError('No foreground Activity: %s is not in front (%s is), can\'t run %s' % (PKG, d['fg'], what))


def flat(d):
    """Visible nodes of the app's screen in pre-order: [(rendered node, sdk node without children)]."""
    if d['fg'] != PKG:
        return []
    return [(r, ds.sdk_node(dict(r, kids=[]), PKG)) for r in ds.pre_order(ds.render(d))]


def tree(d):
    return ds.sdk_tree(d) if d['fg'] == PKG else {'roots': []}


def token(t):
    return hashlib.sha1(json.dumps(t, sort_keys=True).encode()).hexdigest()[:16]


def norm(s):
    return re.sub(r'\s+', ' ', s or '').strip().lower()


def matches(n, sel):
    """One node against the selector NodeFinder.toJson builds."""
    texts = (n['text'], n['contentDesc'], n['hint'])
    idname = n['resourceId'].split(':id/')[-1]
    if 'text' in sel:
        t = sel['text']
        ok = (n['editable'] and not n['contentDesc']) if not t.strip() else norm(t) in map(norm, texts)
        if not ok:
            return False
    if 'containsText' in sel and not any(norm(sel['containsText']) in norm(x) for x in texts[:2]):
        return False
    if 'textRegex' in sel:
        try:
            rx = re.compile(sel['textRegex'])
        except re.error as e:
            raise SdkError('Bad textRegex: %s' % e)
        if not any(x and rx.search(x) for x in texts[:2]):
            return False
    if 'id' in sel and sel['id'] not in (n['resourceId'], idname):
        return False
    if 'testTag' in sel and sel['testTag'] not in (n['contentDesc'], idname, n['resourceId']):
        return False
    if 'className' in sel and norm(sel['className']) not in norm(n['className']):
        return False
    if 'label' in sel and not any(norm(sel['label']) in norm(x) for x in texts):
        return False
    for k in ('enabled', 'clickable'):
        if k in sel and bool(n[k]) != (sel[k] in (True, 'true')):
            return False
    return any(k in sel for k in ('text', 'containsText', 'textRegex', 'id', 'testTag', 'className', 'label'))


def resolve(d, sel):
    """(rendered node, sdk node) the selector picks (index-th match), the editable descendant when asked."""
    nodes = flat(d)
    hits = [i for i, (_, n) in enumerate(nodes) if matches(n, sel)]
    i = int(sel.get('index') or 0)
    if i >= len(hits):
        return None, None
    r, n = nodes[hits[i]]
    if sel.get('editableDescendant'):
        sub = {id(x['n']) for x in ds.pre_order([r])}
        ed = [(rr, nn) for rr, nn in nodes[hits[i]:] if id(rr['n']) in sub and nn['editable']]
        if ed:
            return ed[0][0], dict(ed[0][1], editableResolved=True, onTextField=n['editable'])
    return r, dict(n, editableResolved=False, onTextField=n['editable'])


def find_reply(d, sel):
    r, n = resolve(d, sel)
    f = ds.focused(d) if d['fg'] == PKG else None
    fr = next((x for x, _ in flat(d) if f is not None and x['n'] is f), None)
    focus = {'bounds': fr['b'], 'resourceId': f.get('resource-id', ''), 'className': f['class']} if fr else None
    if not n:
        return {'found': False, 'focusedField': focus}
    keep = ('bounds', 'text', 'hint', 'resourceId', 'contentDesc', 'className', 'clickable', 'focused', 'enabled',
            'onTextField', 'editableResolved')
    return dict({k: n[k] for k in keep}, found=True, focusedField=focus)


def poll(check, timeout_ms, step=0.05):
    """Calls check() (under the lock) until it returns a truthy first item or the time is up; returns its result."""
    end = time.time() + max(0, timeout_ms) / 1000.0
    while True:
        with ds.locked(H) as d:
            res = check(d)
        if res[0] or time.time() >= end:
            return res
        time.sleep(step)


def describe(r):
    n = r['n']
    what = n.get('resource-id') or n.get('text') or n.get('content-desc') or ''
    return '%s%s' % (n['class'].rsplit('.', 1)[-1], ' ' + what if what else '')


def interception(d, x, y, expect):
    """Interception hint: a tap at (x, y) inside the expected element lands on a view outside it (drawn over it)."""
    if not isinstance(expect, dict):
        return {}
    r, _ = resolve(d, expect)
    path = ds.path_at(d, x, y)
    if r is None or not path or any(p['n'] is r['n'] for p in path) or not (
            r['b'][0] <= x < r['b'][2] and r['b'][1] <= y < r['b'][3]):
        return {}
    inside = {id(p['n']) for p in ds.pre_order([r])}
    if id(path[-1]['n']) in inside:
        return {}
    return {'intercepted': True, 'interceptedBy': describe(path[-1])}


def ints(p, *keys):
    try:
        return [int(p[k]) for k in keys]
    except (KeyError, TypeError, ValueError):
        raise SdkError('Missing or bad params %s' % ', '.join(keys))


# ---- methods ------------------------------------------------------------------------------------------------

def m_status(p):
    d = ds.read(H)
    pk, pr = d['packages'][PKG], d['procs'].get(PKG, {})
    a11y = pk.get('a11yService')
    enabled = (d['settings']['secure'].get('enabled_accessibility_services') or '').split(':')
    res = {'packageName': PKG, 'version': VERSION, 'backend': 'in-app-sdk',
           'apiLevel': int(d['props'].get('ro.build.version.sdk', '34')), 'pid': os.getpid(),
           'processStartMs': pr.get('start_ms'), 'port': PORT,
           'activity': re.sub(r'^\.', PKG + '.', d['activity'] or '') if d['fg'] == PKG else '',
           'a11yConnected': bool(a11y) and a11y in enabled}
    if a11y:
        res['a11yService'] = a11y
    return res


def m_ping(p):
    return {'pong': ds.now_ms()}


def m_foreground(p):
    return {'packageName': ds.read(H)['fg']}


def m_appLocale(p):
    return {'locale': ds.read(H)['props'].get('persist.sys.locale', '')}


def m_dump(p):
    t = tree(ds.read(H))
    tok = token(t)
    if p.get('tok') == tok:
        return {'tok': tok, 'unchanged': True}
    return {'tok': tok, 'unchanged': False, 'tree': t}


def m_windowDump(p):
    """Another app's window, read through the SDK's accessibility service: only while it is connected."""
    if not m_status(p)['a11yConnected']:
        return {'unavailable': True}
    return {'tree': ds.sdk_tree(ds.read(H))}


def m_find(p):
    with ds.locked(H) as d:
        front(d, 'find')
        return find_reply(d, p)


def wait_for(p, gone):
    def check(d):
        front(d, 'waitGone' if gone else 'waitFind')
        r = find_reply(d, p)
        return (r['found'] != gone, r)
    return poll(check, int(p.get('timeoutMs') or 0))[1]


def m_waitFind(p):
    return wait_for(p, False)


def m_waitGone(p):
    return wait_for(p, True)


def m_tap(p):
    x, y = ints(p, 'x', 'y')
    sel, t0 = p.get('selector'), time.time()
    res = {}
    if isinstance(sel, dict):
        def check(d):
            front(d, 'tap')
            return resolve(d, sel)
        r, n = poll(check, int(p.get('timeoutMs') or 0))
        res['found'] = n is not None
        if r is not None:
            b = r['b']
            x, y = (b[0] + b[2]) // 2 + int(p.get('dx') or 0), (b[1] + b[3]) // 2 + int(p.get('dy') or 0)
            with ds.locked(H) as d:
                again, _ = resolve(d, sel)
            res['stable'] = again is not None and again['b'] == b
        res['settleMs'] = int((time.time() - t0) * 1000)
    with ds.locked(H) as d:
        front(d, 'tap')
        w, h = ds.screen(d)
        res['delivered'] = 0 <= x < w and 0 <= y < h
        if res['delivered']:
            res.update(interception(d, x, y, p.get('expect')))
            ds.tap(d, H, x, y)
    return res


def m_swipe(p):
    x1, y1, x2, y2 = ints(p, 'x1', 'y1', 'x2', 'y2')
    with ds.locked(H) as d:
        front(d, 'swipe')
        res = interception(d, x1, y1, p.get('expect'))
        ds.swipe(d, H, x1, y1, x2, y2, int(p.get('durationMs') or 300))
    return res


def m_dragAndDrop(p):
    x1, y1, x2, y2 = ints(p, 'x1', 'y1', 'x2', 'y2')
    with ds.locked(H) as d:
        front(d, 'dragAndDrop')
        ds.swipe(d, H, x1, y1, x2, y2, int(p.get('durationMs') or 600))
    return {}


def m_pinch(p):
    """Two fingers at (x, y) from span `from` to `to`; the stand-in's views don't zoom, so nothing changes."""
    ints(p, 'x', 'y', 'from', 'to')
    with ds.locked(H) as d:
        front(d, 'pinch')
    return {}


def m_input(p):
    with ds.locked(H) as d:
        front(d, 'input')
        ds.text(d, str(p.get('text', '')))
    return {}


def m_erase(p):
    with ds.locked(H) as d:
        front(d, 'erase')
        ds.erase(d, int(p.get('count') or 0))
    return {}


def m_key(p):
    k = str(p.get('key', ''))
    if ds.keycode(k) is None:
        raise SdkError('Unknown key: %s' % k)
    with ds.locked(H) as d:
        front(d, 'key')
        ds.key(d, H, k)
    return {}


def m_clipboardSet(p):
    with ds.locked(H) as d:
        d['clipboard'] = str(p.get('text', ''))
    return {}


def m_imeState(p):
    d = ds.read(H)
    v = bool(d['ime']['visible'])
    ime = d['settings']['secure'].get('default_input_method') or ''
    return {'visible': v, 'height': d['ime']['height'] if v else 0, 'packageName': ime.split('/')[0] or None}


def m_hideKeyboard(p):
    with ds.locked(H) as d:
        was = bool(d['ime']['visible'])
        if d['fg'] == PKG:
            d['ime']['visible'] = False
        return {'wasVisible': was, 'hidden': not d['ime']['visible']}


def m_idleWait(p):
    """Idle once the app's screen stayed the same for quietMs (0/0 = one look); focused = its window has focus."""
    quiet, timeout = int(p.get('quietMs') or 0), int(p.get('timeoutMs') or 0)

    def check(d):
        t, now = token(tree(d)), time.time()
        if SEEN.get('tok') != t:
            SEEN.update(tok=t, since=now)
        return ((now - SEEN['since']) * 1000 >= quiet, d['fg'] == PKG and not d.get('shade'))
    idle, focused = poll(check, timeout, 0.02)
    return {'idle': bool(idle), 'focused': focused}


def m_scrollBy(p):
    x, y, dx, dy = ints(p, 'x', 'y', 'dx', 'dy')
    with ds.locked(H) as d:
        front(d, 'scrollBy')
        r = ds.scrollable_at(d, x, y)
        if r is None or dy == 0:  # the stand-in's lists scroll vertically only
            return {'handled': False, 'atEnd': False, 'settled': False}
        old = r['n'].get('scroll', 0)
        at_end = ds.scroll(r, dy)[1]  # atEnd: it can't go further that way; settled: it moved the whole delta
        return {'handled': True, 'atEnd': at_end, 'settled': r['n']['scroll'] - old == dy}


def m_setSystemProperty(p):
    props = p.get('properties')
    if not isinstance(props, dict):
        raise SdkError('properties must be an object')
    with ds.locked(H) as d:
        d['procs'][PKG].setdefault('sysprops', {}).update({k: str(v) for k, v in props.items()})
    return {}


def values_file():
    return ds.fs(H, '/data/data/%s/shared_prefs/devscenario_values.json' % PKG)


def load_values():
    try:
        with open(values_file()) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def m_appAction(p):
    """The sample app's registered actions: its stored values, its launch extras, its system properties,
    and setting a view's text."""
    name, args = p.get('name'), p.get('args') or {}
    if name in ('setValues', 'clearValues'):
        vals = {} if name == 'clearValues' else dict(load_values(), **args)
        os.makedirs(os.path.dirname(values_file()), exist_ok=True)
        with open(values_file(), 'w') as f:
            json.dump(vals, f)
        return {'values': vals}
    if name == 'getValues':
        vals = load_values()
        return {'values': {k: v for k, v in vals.items() if not args or k in args}}
    with ds.locked(H) as d:
        if name == 'launchArgs':
            return {'values': d.get('extras', {}) if d['fg'] == PKG else {}}
        if name == 'systemProperties':
            return {'values': d['procs'][PKG].get('sysprops', {})}
        if name == 'setText':
            n = next((x['n'] for x, s in flat(d) if args.get('id') in (s['resourceId'], x['n']['id'],
                                                                       s['resourceId'].split(':id/')[-1])), None)
            if n is None:
                raise SdkError('setText: no view with id %s on screen' % args.get('id'))
            n['text'] = args.get('text', '')
            return {'values': {'text': n['text']}}
    raise SdkError('No app action registered as %r' % name)


def m_scanFile(p):
    """MediaStore scan of a file of the device's shared storage: its row's uri, null when the file is missing."""
    with ds.locked(H) as d:
        n = ds.scan(H, d, str(p.get('path', '')))
    return {'uri': 'content://media/external/file/%d' % n if n else None}


def m_awaitFocusMove(p):
    """Whether the focused view is another than `before` within timeoutMs."""
    before = p.get('before') or {}

    def check(d):
        f = ds.focused(d) if d['fg'] == PKG else None
        fr = next((x for x, _ in flat(d) if f is not None and x['n'] is f), None)
        now = (f.get('resource-id', ''), f['class'], fr['b'] if fr else None) if f else None
        was = (before.get('resourceId', ''), before.get('className'), before.get('bounds')) if before else None
        return (now != was, None)
    return {'moved': bool(poll(check, int(p.get('timeoutMs') or 0))[0])}


def rec_state(d):
    return {'state': d['rec']['state']}


def m_recordStart(p):
    with ds.locked(H) as d:
        if d['rec']['state'] == 'stopped':
            d['rec'].update(state='recording', events=[], dropped=0, app=PKG)
        return rec_state(d)


def m_recordStop(p):
    with ds.locked(H) as d:
        d['rec']['state'] = 'stopped'
        return rec_state(d)


def m_recordEvents(p):
    since = int(p.get('since') or 0)
    with ds.locked(H) as d:
        rec = d['rec']
        return dict(rec_state(d), dropped=rec['dropped'], events=[e for e in rec['events'] if e['seq'] > since])


def m_recordSteps(p):
    with ds.locked(H) as d:
        d['rec'].update(canPlay=bool(p.get('canPlay')), steps=p.get('steps') or [])
    return {}


METHODS = {k[2:]: v for k, v in globals().items() if k.startswith('m_')}


# ---- WebSocket ----------------------------------------------------------------------------------------------

def recv_exact(s, n):
    buf = b''
    while len(buf) < n:
        chunk = s.recv(n - len(buf))
        if not chunk:
            raise EOFError
        buf += chunk
    return buf


def read_frame(s):
    b1, b2 = recv_exact(s, 2)
    n = b2 & 0x7F
    if n == 126:
        n = struct.unpack('>H', recv_exact(s, 2))[0]
    elif n == 127:
        n = struct.unpack('>Q', recv_exact(s, 8))[0]
    mask = recv_exact(s, 4) if b2 & 0x80 else None
    data = recv_exact(s, n)
    if mask:
        data = bytes(c ^ mask[i % 4] for i, c in enumerate(data))
    return b1 & 0x80, b1 & 0x0F, data


def frame(op, data):
    n = len(data)
    head = struct.pack('>BB', 0x80 | op, n) if n < 126 else (
        struct.pack('>BBH', 0x80 | op, 126, n) if n < 65536 else struct.pack('>BBQ', 0x80 | op, 127, n))
    return head + data


def handshake(s):
    req = b''
    while b'\r\n\r\n' not in req:
        chunk = s.recv(4096)
        if not chunk or len(req) > 65536:
            return False
        req += chunk
    lines = req.split(b'\r\n\r\n', 1)[0].decode('latin-1').split('\r\n')
    hdr = {k.strip().lower(): v.strip() for k, _, v in (ln.partition(':') for ln in lines[1:])}
    key = hdr.get('sec-websocket-key')
    if not lines[0].startswith('GET ') or 'websocket' not in hdr.get('upgrade', '').lower() or not key:
        s.sendall(b'HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n')
        return False
    st = m_status({})
    ident = json.dumps({k: st[k] for k in ('packageName', 'pid', 'processStartMs', 'port', 'version')})
    accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
    s.sendall(('HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n'
               'Sec-WebSocket-Accept: %s\r\nX-DevScenario-Sdk-Identity: %s\r\n\r\n' % (accept, ident)).encode())
    return True


def answer(s, lock, text):
    rid = None
    try:
        msg = json.loads(text)
        rid, method, params = msg.get('id'), msg.get('method'), msg.get('params')
        fn = METHODS.get(method)
        if fn is None:
            raise SdkError('Unknown method: %s' % method)
        reply = {'ok': True, 'result': fn(params if isinstance(params, dict) else {})}
    except SdkError as e:
        reply = {'ok': False, 'error': str(e)}
    except Exception as e:  # a fault in a method answers as an SDK error instead of a silent drop
        reply = {'ok': False, 'error': '%s: %s' % (type(e).__name__, e)}
    reply['id'] = '' if rid is None else str(rid)
    data = frame(1, json.dumps(reply).encode())
    try:
        with lock:
            s.sendall(data)
    except OSError:
        pass


def serve(s):
    lock = threading.Lock()
    try:
        if not handshake(s):
            return
        parts = []
        while True:
            fin, op, data = read_frame(s)
            if op == 8:
                with lock:
                    s.sendall(frame(8, data[:2]))
                return
            if op == 9:
                with lock:
                    s.sendall(frame(10, data))
                continue
            if op == 10:
                continue
            if op in (1, 2):
                parts = [data]
            elif op == 0:
                parts.append(data)
            if fin and parts:
                text = b''.join(parts).decode('utf-8', 'replace')
                parts = []
                threading.Thread(target=answer, args=(s, lock, text), daemon=True).start()
    except (EOFError, OSError, ValueError):
        pass
    finally:
        try:
            s.close()
        except OSError:
            pass


def main():
    global H, PKG, PORT
    H, PKG = os.path.abspath(sys.argv[1]), sys.argv[2]
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(('127.0.0.1', 0))
    srv.listen(16)
    pid = os.getpid()
    PORT = ds.sdk_port(H, PKG)
    if not ds.register_server(H, PKG, pid, PORT, srv.getsockname()[1]):
        sys.exit('%s: the state does not list pid %d' % (PKG, pid))
    print('fake SDK of %s: device port %d on 127.0.0.1:%d' % (PKG, PORT, srv.getsockname()[1]), flush=True)

    def watch():
        while ds.wanted(H, PKG, pid):
            time.sleep(0.5)
        os._exit(0)
    threading.Thread(target=watch, daemon=True).start()
    while True:
        c, _ = srv.accept()
        c.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=serve, args=(c,), daemon=True).start()


if __name__ == '__main__':
    main()
