"""Stand-in for one Android device: its state and behaviour, shared by the fake `adb` and fake_sdk.py.

State folder $ADB_STUB_HOME (absolute, no spaces), seeded from stubs/device/ when it has no device.json:
device.json (the whole device; change it only in `with locked(h) as d:`, saved on exit), fs/ (device files:
/data/X -> fs/data/X, /sdcard/X = /storage/emulated/0/X -> fs/sdcard/X, /proc/net/tcp* rewritten from `procs`
on each save), bin/ (am, pm, input... links to stubs/adb, first on PATH in `adb shell`), *.log (background output).
device.json: serial, state, props, settings {global|secure|system}, screen {w, h, density}, rotation,
fg/activity (front app, ".Act"), launcher, packages {pkg: {uid, sdk (embeds the SDK, debuggable), activity,
links, perms {name: granted}, a11yService}}, procs {pkg: {pid, start_ms, server, port (device port D),
real (its 127.0.0.1 port)}}, forwards {H: {dev, pid}}, clipboard, location, ime {visible, height}, wifi, uimode,
shade, auth ([pkg, id of the view showing the result] while a fingerprint prompt is up), extras (of the last
`am start`), appops, content {table: [rows]}, next_id, logcat, rec {state recording|stopped, seq, dropped, events,
steps}, ui {pkg: root node}. Node: id (key), class, resource-id, text, content-desc, hint, bounds [l,t,r,b]
(screen, scrolls at 0), flags (clickable, long-clickable, checkable, checked, enabled (default true), focusable,
focused, editable, password, scrollable, selected), scroll (y offset), children, onTap {set: id, text: template
with {self}/{<id>}} | {start: "pkg/.Act"} | {auth: true}; in the seed, "repeat": N copies the one child N times.
render(d) lays out the front app (scrolls applied, views clipped, unseen ones dropped) for sdk_tree, xml and
the actions (tap, text, erase, key, swipe, scroll), which change d as a device would and, while rec.state is
recording, append {seq, kind, x, y, toX, toY, target, text, secret, field, tree (before)}.
`am start` runs `python3 stubs/fake_sdk.py <h> <pkg>` for an SDK app: it takes sdk_port(h, pkg), listens on
127.0.0.1, calls register_server(h, pkg, pid, D, real) and exits when wanted(h, pkg, pid) turns false.
"""
import contextlib, fcntl, json, os, re, signal, subprocess, sys, threading, time, zlib
from xml.sax.saxutils import quoteattr

STUBS = os.path.dirname(os.path.abspath(__file__))
TOOLS = ('am pm cmd input uiautomator dumpsys settings getprop pidof wm svc screencap screenrecord content run-as '
         'monkey').split()
KEYS = {'HOME': 3, 'BACK': 4, 'DPAD_UP': 19, 'DPAD_DOWN': 20, 'DPAD_LEFT': 21, 'DPAD_RIGHT': 22, 'VOLUME_UP': 24,
        'VOLUME_DOWN': 25, 'POWER': 26, 'TAB': 61, 'SPACE': 62, 'ENTER': 66, 'DEL': 67, 'MENU': 82, 'SEARCH': 84,
        'ESCAPE': 111, 'FORWARD_DEL': 112, 'MOVE_HOME': 122, 'MOVE_END': 123, 'APP_SWITCH': 187, 'PASTE': 279}
FLAGS = {'clickable': 'clickable', 'longClickable': 'long-clickable', 'focusable': 'focusable', 'focused': 'focused',
         'scrollable': 'scrollable', 'checkable': 'checkable', 'checked': 'checked', 'selected': 'selected',
         'editable': 'editable'}
_tl = threading.local()


def home(path=None):
    """The state folder, seeded when it holds no device.json yet."""
    h = os.path.abspath(path or os.environ.get('ADB_STUB_HOME') or sys.exit('ADB_STUB_HOME is not set'))
    os.makedirs(h, exist_ok=True)
    with _flock(h):
        if not os.path.exists(os.path.join(h, 'device.json')):
            d = seed_doc()
            for p in ['fs/data/local/tmp', 'fs/sdcard/Download', 'fs/proc/net', 'bin'] + [
                    'fs/data/%s/%s' % x for p in d['packages'] for x in (('data', p + '/files'), ('app', p + '-1'))]:
                os.makedirs(os.path.join(h, p), exist_ok=True)
            for t in TOOLS:
                os.symlink(os.path.join(STUBS, 'adb'), os.path.join(h, 'bin', t))
            launch_proc(d, h, d['launcher'])
            _write(h, d)
    return h


def seed_doc():
    with open(os.path.join(STUBS, 'device', 'device.json')) as f:
        d = json.load(f)

    def expand(n):
        kids, count = n.get('children', []), n.pop('repeat', 0)
        if count:
            t = json.dumps(kids[0])
            kids[:] = [json.loads(t.replace('{i}', str(i + 1))) for i in range(count)]
            for i, k in enumerate(kids):
                step = i * (k['bounds'][3] - k['bounds'][1])
                k['bounds'][1:4:2] = k['bounds'][1] + step, k['bounds'][3] + step
        for c in kids:
            expand(c)
    for root in d['ui'].values():
        expand(root)
    return d


def now_ms():
    return int(time.time() * 1000)


@contextlib.contextmanager
def _flock(h):
    if getattr(_tl, 'held', False):
        yield
        return
    with open(os.path.join(h, '.lock'), 'a') as f:
        fcntl.flock(f, fcntl.LOCK_EX)
        _tl.held = True
        try:
            yield
        finally:
            _tl.held = False


def _write(h, d):
    tmp = os.path.join(h, 'device.json.%d.tmp' % os.getpid())
    with open(tmp, 'w') as f:
        json.dump(d, f, indent=1)
    os.replace(tmp, os.path.join(h, 'device.json'))
    proc_net(h, d)


@contextlib.contextmanager
def locked(h):
    """`with locked(h) as d:` reads device.json under the lock and saves d on normal exit (nested: same d)."""
    with _flock(h):
        if getattr(_tl, 'doc', None) is not None:
            yield _tl.doc
            return
        with open(os.path.join(h, 'device.json')) as f:
            _tl.doc = json.load(f)
        try:
            yield _tl.doc
            _write(h, _tl.doc)
        finally:
            _tl.doc = None


def read(h):
    with locked(h) as d:
        return json.loads(json.dumps(d))


def fs(h, devpath):
    """Host path of a device path."""
    p = re.sub(r'^/storage/emulated/0(?=/|$)', '/sdcard', os.path.normpath(devpath))
    return os.path.join(h, 'fs', p.lstrip('/'))


def devpath(h, p):
    """Device path of a host path under fs/ (others unchanged)."""
    root = os.path.join(h, 'fs')
    return p[len(root):] if p.startswith(root + '/') else p


# ---- processes -------------------------------------------------------------------------------------------

def alive(pid):
    """True while pid runs (an exited process nobody reaped counts as gone)."""
    try:
        with open('/proc/%d/stat' % int(pid)) as f:
            return f.read().rsplit(')', 1)[1].split()[0] not in 'ZX'
    except (OSError, ValueError, TypeError, IndexError):
        return False


def launch_proc(d, h, pkg):
    """Starts pkg's process unless it runs; an SDK app's process is its fake_sdk.py server."""
    p = d['procs'].get(pkg)
    if p and (not p.get('server') or alive(p['pid'])):
        return
    if d['packages'][pkg].get('sdk') and os.path.exists(os.path.join(STUBS, 'fake_sdk.py')):
        with open(os.path.join(h, 'sdk-%s.log' % pkg), 'ab') as log:
            pid = subprocess.Popen([sys.executable, os.path.join(STUBS, 'fake_sdk.py'), h, pkg], stdin=subprocess.DEVNULL,
                                   stdout=log, stderr=log, start_new_session=True).pid
        d['procs'][pkg] = {'pid': pid, 'start_ms': now_ms(), 'server': True}
    else:
        d['next_pid'] = d.get('next_pid', 3000) + 7
        d['procs'][pkg] = {'pid': d['next_pid'], 'start_ms': now_ms()}
    log_line(d, 'ActivityManager', 'Start proc %d:%s/u0a%d for top-activity {%s/%s}' % (
        d['procs'][pkg]['pid'], pkg, d['packages'][pkg]['uid'] % 10000, pkg, d['packages'][pkg]['activity']))


def _front(d, h, pkg, activity=None):
    d['fg'], d['activity'] = pkg, activity or d['packages'][pkg]['activity']
    d['ime']['visible'] = False
    launch_proc(d, h, pkg)


def launch(h, pkg, activity=None):
    """am start: brings pkg to the front (starting it); waits up to 5 s for its SDK server to listen."""
    with locked(h) as d:
        _front(d, h, pkg, activity)
    end = time.time() + 5
    while time.time() < end:
        p = read(h)['procs'].get(pkg, {})
        if not p.get('server') or 'real' in p or not alive(p['pid']):
            return
        time.sleep(0.05)


def stop(h, pkg):
    """am force-stop: ends the app's process (and SDK server); its screen starts afresh next time."""
    with locked(h) as d:
        p = d['procs'].pop(pkg, None)
        if p:
            log_line(d, 'ActivityManager', 'Force stopping %s appid=%d user=0' % (pkg, d['packages'][pkg]['uid']))
        if pkg in d['ui'] and pkg != d['launcher']:
            d['ui'][pkg] = seed_doc()['ui'].get(pkg, d['ui'][pkg])
        if d['fg'] == pkg:
            _front(d, h, d['launcher'])
    if p and p.get('server') and alive(p['pid']):
        with contextlib.suppress(OSError):
            os.kill(p['pid'], signal.SIGTERM)


def sdk_port(h, pkg):
    """The device port an SDK takes: the port map entry for pkg, else 7755."""
    try:
        with open(fs(h, '/data/local/tmp/devscenario-sdk-ports.json')) as f:
            port = json.load(f).get(pkg)
        return port if type(port) is int and port > 0 else 7755
    except (OSError, ValueError, AttributeError):
        return 7755


def register_server(h, pkg, pid, port, real):
    """The SDK server listens: records D and its real port, writes D to the app's files/devscenario-sdk-port."""
    with open(fs(h, '/data/data/%s/files/devscenario-sdk-port' % pkg), 'w') as f:
        f.write('%d\n' % port)
    with locked(h) as d:
        p = d['procs'].get(pkg)
        if p and p['pid'] == pid:
            p.update(port=port, real=real)
            log_line(d, 'DsSdkPort', 'listening on %d' % port, pid)
            return True
    return False


def wanted(h, pkg, pid):
    """False once the state folder is gone or no longer lists this server."""
    try:
        return read(h)['procs'].get(pkg, {}).get('pid') == pid
    except (OSError, ValueError):
        return False


def real_port(d, dev_port):
    """The 127.0.0.1 port of the server on device port D, or None."""
    return next((p['real'] for p in d['procs'].values() if p.get('port') == dev_port and 'real' in p and alive(p['pid'])),
                None)


def proc_net(h, d):
    """fs/proc/net/tcp, tcp6: a LISTEN row (127.0.0.1:D, the app's uid) per listening SDK server."""
    head = '  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n'
    live = [(pkg, p) for pkg, p in sorted(d['procs'].items()) if 'port' in p and alive(p['pid'])]
    rows = ''.join('%4d: 0100007F:%04X 00000000:0000 0A 00000000:00000000 00:00000000 00000000 %5d        0 %d 1 '
                   '0000000000000000 100 0 0 10 0\n' % (i, p['port'], d['packages'][pkg]['uid'], 40000 + i)
                   for i, (pkg, p) in enumerate(live))
    for name, text in (('tcp', head + rows), ('tcp6', head.replace('address ', 'address' + ' ' * 25, 1))):
        with open(fs(h, '/proc/net/' + name), 'w') as f:
            f.write(text)


def log_line(d, tag, msg, pid=1542):
    d['logcat'] = d.get('logcat', [])[-299:] + ['%s.%03d %5d %5d I %s: %s' % (
        time.strftime('%m-%d %H:%M:%S'), now_ms() % 1000, pid, pid, tag, msg)]


# ---- layout and renderings --------------------------------------------------------------------------------

def screen(d):
    return d['screen']['w'], d['screen']['h']


def render(d, pkg=None):
    """The front app laid out: [{'n': stored node, 'b': visible [l,t,r,b], 'kids': [...]}] (the roots)."""
    def rec(n, dy, clip):
        l, t, r, b = n['bounds']
        v = [max(l, clip[0]), max(t + dy, clip[1]), min(r, clip[2]), min(b + dy, clip[3])]
        if v[0] < v[2] and v[1] < v[3]:
            return {'n': n, 'b': v, 'kids': [k for c in n.get('children', []) for k in [
                rec(c, dy - n.get('scroll', 0), v)] if k]}
    root = d['ui'].get(pkg or d['fg'])
    return [r for r in [root and rec(root, 0, [0, 0, *screen(d)])] if r]


def pre_order(roots):
    for r in roots:
        yield r
        yield from pre_order(r['kids'])


def shown_text(n):
    return '\u2022' * len(n.get('text', '')) if n.get('password') else n.get('text', '')


def sdk_node(r, pkg):
    n = r['n']
    return dict({k: bool(n.get(v)) for k, v in FLAGS.items()}, className=n['class'], text=shown_text(n),
                resourceId=n.get('resource-id', ''), contentDesc=n.get('content-desc', ''), hint=n.get('hint', ''),
                label=n.get('content-desc') or ('' if n.get('password') else n.get('text', '')), packageName=pkg,
                bounds=r['b'], enabled=n.get('enabled', True), visible=True, children=[sdk_node(k, pkg) for k in r['kids']])


def sdk_tree(d):
    """The SDK tree JSON of the screen, {"roots": [node]}: the format TreeParser reads."""
    return {'roots': [sdk_node(r, d['fg']) for r in render(d)]}


def xml(d):
    """The screen as uiautomator dump XML."""
    def node(r, i):
        n = r['n']
        a = [('index', i), ('text', shown_text(n)), ('resource-id', n.get('resource-id', '')), ('class', n['class']),
             ('package', d['fg']), ('content-desc', n.get('content-desc', ''))] + [(k, bool(n.get(k))) for k in (
                'checkable', 'checked', 'clickable')] + [('enabled', n.get('enabled', True))] + [(k, bool(n.get(k))) for k in (
                'focusable', 'focused', 'scrollable', 'long-clickable', 'password', 'selected')] + [
            ('visible-to-user', True), ('hint', n.get('hint', '')), ('bounds', '[%d,%d][%d,%d]' % tuple(r['b']))]
        attrs = ' '.join('%s=%s' % (k, quoteattr(str(v).lower() if type(v) is bool else str(v))) for k, v in a)
        kids = ''.join(node(k, j) for j, k in enumerate(r['kids']))
        return '<node %s>%s</node>' % (attrs, kids) if kids else '<node %s />' % attrs
    return ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"%d\">%s</hierarchy>" % (
        d['rotation'], ''.join(node(r, i) for i, r in enumerate(render(d)))))


def activity_top(d):
    """`dumpsys activity top`: the front activity's view lines, bounds relative to the parent."""
    out = ['TASK %s id=12' % d['fg'], '  ACTIVITY %s/%s 1a2b3c pid=%s' % (
        d['fg'], d['activity'], d['procs'].get(d['fg'], {}).get('pid', 0)), '    View Hierarchy:']

    def rec(r, parent, ind):
        b, rid = r['b'], r['n'].get('resource-id', '')
        out.append('%s%s{%x V.E...C.. ........ %d,%d-%d,%d%s}' % (
            ' ' * ind, r['n']['class'], zlib.crc32(r['n']['id'].encode()) >> 4, b[0] - parent[0], b[1] - parent[1],
            b[2] - parent[0], b[3] - parent[1], ' #%x %s' % (0x7f0a0000 + zlib.crc32(rid.encode()) % 0xffff, rid) if rid else ''))
        for k in r['kids']:
            rec(k, b, ind + 2)
    for r in render(d):
        rec(r, [0, 0], 6)
    return '\n'.join(out)


def path_at(d, x, y):
    """The rendered nodes from the root down to the topmost deepest one holding (x, y)."""
    path, level = [], render(d)
    while True:
        hit = [r for r in level if r['b'][0] <= x < r['b'][2] and r['b'][1] <= y < r['b'][3]]
        if not hit:
            return path
        path.append(hit[-1])
        level = hit[-1]['kids']


def nodes(n):
    """A stored tree's nodes, pre-order."""
    yield n
    for c in n.get('children', []):
        yield from nodes(c)


def find_node(d, node_id, pkg=None):
    return next((n for n in nodes(d['ui'].get(pkg or d['fg'], {})) if n.get('id') == node_id), None)


def focused(d):
    return next((n for n in nodes(d['ui'].get(d['fg'], {})) if n.get('focused')), None)


# ---- actions ----------------------------------------------------------------------------------------------

def record(d, kind, tree, **kw):
    """Appends a recorded event while recording (tree: sdk_tree from before the action)."""
    rec = d['rec']
    if rec['state'] == 'recording':
        rec['seq'] += 1
        rec['events'].append(dict({'seq': rec['seq'], 'kind': kind, 'x': 0, 'y': 0, 'toX': 0, 'toY': 0, 'tree': tree}, **kw))
        rec['dropped'] += max(0, len(rec['events']) - 500)
        del rec['events'][:-500]


def tap(d, h, x, y, kind='tap'):
    """A tap at (x, y), handled by the deepest clickable/checkable/editable view there."""
    tree, path = sdk_tree(d), path_at(d, x, y)
    acts = [r for r in path if any(r['n'].get(k) for k in ('clickable', 'checkable', 'editable'))
            or kind == 'longPress' and r['n'].get('long-clickable')]
    r = (acts or path or [None])[-1]
    record(d, kind, tree, x=x, y=y, toX=x, toY=y, **({'target': r['b']} if r else {}))
    if not acts or not r['n'].get('enabled', True):
        return None
    n = r['n']
    if n.get('checkable') and kind == 'tap':
        n['checked'] = not n.get('checked')
    if n.get('editable'):
        (focused(d) or {})['focused'] = False
        n['focused'] = d['ime']['visible'] = True
    act = n.get('onTap', {}) if kind == 'tap' else {}
    if act.get('auth'):
        d['auth'] = [d['fg'], act.get('set')]
    if find_node(d, act.get('set')):
        find_node(d, act['set'])['text'] = re.sub(r'\{(\w+)\}', lambda m: (
            n if m[1] == 'self' else find_node(d, m[1]) or {}).get('text', ''), act['text'])
    if 'start' in act:
        _front(d, h, *act['start'].split('/'))
    return n


def _edit(d, change):
    f = focused(d)
    if f and f.get('editable'):
        tree = sdk_tree(d)
        f['text'] = change(f.get('text', ''))
        record(d, 'input', tree, text=f['text'], secret=bool(f.get('password')), field=f.get('resource-id') or f['id'])
        return f


def text(d, s):
    """Types s at the end of the focused edit field."""
    return _edit(d, lambda t: t + s)


def erase(d, count):
    return _edit(d, lambda t: t[:max(0, len(t) - count)])


def keycode(k):
    k = str(k).upper()
    return int(k) if k.isdigit() else KEYS.get(k[8:] if k.startswith('KEYCODE_') else k)


def key(d, h, k):
    """A key: DEL erases, SPACE types, PASTE types the clipboard, BACK hides the keyboard or leaves the app, HOME
    leaves it, ENTER/ESCAPE hide the keyboard."""
    code = keycode(k)
    if code == 279:
        return text(d, d['clipboard'])
    if code == 67:
        return erase(d, 1)
    if code == 62:
        return text(d, ' ')
    if code == 4:
        record(d, 'back', sdk_tree(d))
        if d['ime']['visible']:
            d['ime']['visible'] = False
            return True
    if code in (3, 4) and d['fg'] != d['launcher']:
        _front(d, h, d['launcher'])
    if code in (66, 111):
        d['ime']['visible'] = False
    return code is not None


def scrollable_at(d, x, y):
    return ([r for r in path_at(d, x, y) if r['n'].get('scrollable')] or [None])[-1]


def scroll(r, dy):
    """Scrolls the rendered scrollable r by dy (content moves up for dy > 0) -> (moved, at the end)."""
    n, kids = r['n'], r['n'].get('children', [])
    size = max([c['bounds'][3] for c in kids] or [0]) - min([c['bounds'][1] for c in kids] or [0])
    limit, old = max(0, size - n['bounds'][3] + n['bounds'][1]), n.get('scroll', 0)
    n['scroll'] = max(0, min(limit, old + dy))
    return n['scroll'] != old, n['scroll'] == (limit if dy > 0 else 0)


def swipe(d, h, x1, y1, x2, y2, ms=300):
    """A swipe scrolls the scrollable under its start; one that doesn't move is a tap (a long press from 500 ms)."""
    if (x1, y1) == (x2, y2):
        return tap(d, h, x1, y1, 'longPress' if ms >= 500 else 'tap')
    tree, r = sdk_tree(d), scrollable_at(d, x1, y1)
    record(d, 'swipe', tree, x=x1, y=y1, toX=x2, toY=y2, **({'target': r['b']} if r else {}))
    return scroll(r, y1 - y2) if r else (False, False)


def scan(h, d, path):
    """Indexes a shared-storage file (device or host path) in the media store: its row _id, 0 if it is missing."""
    p = fs(h, devpath(h, path))
    if not os.path.isfile(p):
        return 0
    path = '/storage/emulated/0' + devpath(h, p)[7:]
    media = d['content'].setdefault('media', [])
    row = next((r for r in media if r['_data'] == path), None)
    if not row:
        d['next_id'] += 1
        row = {'_id': d['next_id'], '_data': path}
        media.append(row)
    return row['_id']
