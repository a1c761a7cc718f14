"""Stand-in for one Android device: its state and behaviour, shared by the fake `adb` and fake_sdk.py.

State folder $ADB_STUB_HOME (absolute, no spaces), seeded from stubs/device/ when it has no device.json:
  device.json  the whole device; change it only inside `with locked(h) as d:` (flock on .lock, saved on exit).
  fs/          device files: /data/X -> fs/data/X; /sdcard/X = /storage/emulated/0/X -> fs/sdcard/X;
               /proc/net/tcp(6) -> fs/proc/net/tcp(6), rewritten from `procs` on each save.
  bin/         links am, pm, input, ... -> stubs/adb (the device commands, first on PATH in `adb shell`).
  *.log        output of the background processes (SDK servers, forward relays).
device.json: serial, state (device|offline), props, settings {global|secure|system}, screen {w, h, density,
  override_w/_h/_density}, rotation, fg/activity (front package, ".Act"), launcher, packages {pkg: {uid, sdk
  (embeds the SDK; debuggable), activity, version, links [url prefixes], perms {name: granted}}}, procs {pkg:
  {pid, start_ms, server, port (device port D), real (its 127.0.0.1 port)}}, forwards {H: {dev: D, pid}},
  clipboard, location, ime {visible, height}, wifi, uimode, shade, auth (fingerprint prompt up), content
  {table: [rows]}, logcat [threadtime lines], rec {state recording|paused|stopped, seq, dropped, events},
  ui {pkg: root node}. Node: id (key), class, resource-id, text, content-desc, hint, bounds [l,t,r,b] (screen
  coordinates, scrolls at 0), clickable, long-clickable, checkable, checked, enabled (default true), focusable,
  focused, editable, password, scrollable, scroll (y offset), children, onTap {set: node id, text: template
  with {self}/{<id>}} | {start: "pkg/.Act"} | {auth: true}; in the seed "repeat": N copies the one child N times.
render(d) lays out the front app (scroll applied, clipped, off-screen views dropped); sdk_tree, xml, hit and the
actions read it. Actions (tap, long_press, text, erase, key, swipe, drag, scroll_by) change d as a device would
and, while rec.state == recording, append {seq, kind, x, y, toX, toY, target, text, secret, field, tree}
(tree = sdk_tree before the action). SDK server: `am start` runs `python3 stubs/fake_sdk.py <h> <pkg>`, which
takes sdk_port(h, pkg), listens on 127.0.0.1, calls register_server(h, pkg, pid, D, real) and exits once
wanted(h, pkg, pid) is false (polled every ~0.5 s).
"""
import contextlib, fcntl, json, os, re, signal, subprocess, sys, threading, time, zlib
from xml.sax.saxutils import quoteattr

STUBS = os.path.dirname(os.path.abspath(__file__))
SEED = os.path.join(STUBS, 'device')
TOOLS = ('am pm cmd input uiautomator dumpsys settings getprop pidof wm svc screencap screenrecord content '
         'run-as service monkey logcat').split()
KEYS = {'HOME': 3, 'BACK': 4, 'DPAD_UP': 19, 'DPAD_DOWN': 20, 'DPAD_LEFT': 21, 'DPAD_RIGHT': 22, 'TAB': 61,
        'SPACE': 62, 'ENTER': 66, 'DEL': 67, 'MENU': 82, 'SEARCH': 84, 'MOVE_HOME': 122, 'MOVE_END': 123,
        'FORWARD_DEL': 112, 'ESCAPE': 111, 'APP_SWITCH': 187, 'VOLUME_UP': 24, 'VOLUME_DOWN': 25, 'POWER': 26}
_tl = threading.local()


def home(path=None):
    """The state folder, seeded when it holds no device.json yet."""
    h = path or os.environ.get('ADB_STUB_HOME')
    if not h:
        sys.exit('ADB_STUB_HOME is not set')
    h = os.path.abspath(h)
    if not os.path.exists(os.path.join(h, 'device.json')):
        os.makedirs(h, exist_ok=True)
        with _flock(h):
            if not os.path.exists(os.path.join(h, 'device.json')):
                _seed(h)
    return h


def seed_doc():
    """The seed device.json, list templates expanded."""
    with open(os.path.join(SEED, 'device.json')) as f:
        d = json.load(f)

    def expand(n):  # "repeat": N copies the one child N times, each one below the previous
        kids, count = n.get('children', []), n.pop('repeat', 0)
        if count:
            t = json.dumps(kids[0])
            kids[:] = [json.loads(t.replace('{i}', str(i + 1))) for i in range(count)]
            for i, k in enumerate(kids):
                step = i * (k['bounds'][3] - k['bounds'][1])
                k['bounds'][1] += step
                k['bounds'][3] += step
        for c in kids:
            expand(c)
    for root in d['ui'].values():
        expand(root)
    return d


def _seed(h):
    d = seed_doc()
    for p in ('fs/data/local/tmp', 'fs/sdcard/Download', 'fs/proc/net', 'bin'):
        os.makedirs(os.path.join(h, p), exist_ok=True)
    for pkg in d['packages']:
        os.makedirs(os.path.join(h, 'fs/data/data', pkg, 'files'), exist_ok=True)
        os.makedirs(os.path.join(h, 'fs/data/app', pkg + '-1'), exist_ok=True)
        open(os.path.join(h, 'fs/data/app', pkg + '-1', 'base.apk'), 'a').close()
    adb = os.path.join(STUBS, 'adb')
    for t in TOOLS:
        if not os.path.lexists(os.path.join(h, 'bin', t)):
            os.symlink(adb, os.path.join(h, 'bin', t))
    launch_proc(d, h, d['launcher'])
    _write(h, d)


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
    """Read-modify-write of device.json under the lock: `with locked(h) as d: ...` saves d on normal exit."""
    with _flock(h):
        if getattr(_tl, 'doc', None) is not None:  # nested: the outer document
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
    p = os.path.normpath(devpath)
    for pre in ('/storage/emulated/0', '/storage/self/primary', '/mnt/sdcard'):
        if p == pre or p.startswith(pre + '/'):
            p = '/sdcard' + p[len(pre):]
    return os.path.join(h, 'fs', p.lstrip('/'))


def devpath(h, p):
    """Device path of a host path under fs/ (others unchanged)."""
    root = os.path.join(h, 'fs')
    return p[len(root):] if p.startswith(root + '/') else p


# ---- processes -------------------------------------------------------------------------------------------

def alive(pid):
    """True while pid runs (an exited child that nobody reaped counts as gone)."""
    try:
        with open('/proc/%d/stat' % int(pid)) as f:
            return f.read().rsplit(')', 1)[1].split()[0] not in ('Z', 'X')
    except (OSError, ValueError, TypeError, IndexError):
        return False


def launch_proc(d, h, pkg):
    """Starts pkg's process if it is not running; SDK apps run stubs/fake_sdk.py (its pid is the app's pid)."""
    p = d['procs'].get(pkg)
    if p and (not p.get('server') or alive(p['pid'])):
        return False
    if d['packages'][pkg].get('sdk') and os.path.exists(os.path.join(STUBS, 'fake_sdk.py')):
        log = open(os.path.join(h, 'sdk-%s.log' % pkg), 'ab')
        proc = subprocess.Popen([sys.executable, os.path.join(STUBS, 'fake_sdk.py'), h, pkg], stdin=subprocess.DEVNULL,
                                stdout=log, stderr=subprocess.STDOUT, start_new_session=True, close_fds=True)
        d['procs'][pkg] = {'pid': proc.pid, 'start_ms': now_ms(), 'server': True}
    else:
        d['next_pid'] = d.get('next_pid', 3000) + 7
        d['procs'][pkg] = {'pid': d['next_pid'], 'start_ms': now_ms()}
    log_line(d, 'I', 'ActivityManager', 'Start proc %d:%s/u0a%d for top-activity {%s/%s}' % (
        d['procs'][pkg]['pid'], pkg, d['packages'][pkg]['uid'] % 10000, pkg, d['packages'][pkg].get('activity')))
    return True


def launch(h, pkg, activity=None, wait=True):
    """am start: brings pkg to the front (starting its process); waits up to 5 s for its SDK server to listen."""
    with locked(h) as d:
        d['fg'], d['activity'] = pkg, activity or d['packages'][pkg].get('activity')
        d['ime']['visible'] = False
        started = launch_proc(d, h, pkg)
        server = d['procs'][pkg].get('server')
    end = time.time() + 5
    while wait and server and time.time() < end:
        p = read(h)['procs'].get(pkg)
        if not p or 'real' in p or not alive(p['pid']):
            break
        time.sleep(0.05)
    return started


def stop(h, pkg):
    """am force-stop: ends the app's process (and SDK server); its screen starts afresh next time."""
    with locked(h) as d:
        p = d['procs'].pop(pkg, None)
        if pkg in d['ui'] and pkg != d['launcher']:
            d['ui'][pkg] = seed_doc()['ui'].get(pkg, d['ui'][pkg])
        if d['fg'] == pkg:
            d['fg'], d['activity'] = d['launcher'], d['packages'][d['launcher']]['activity']
            launch_proc(d, h, d['launcher'])
    if p and p.get('server') and alive(p['pid']):
        try:
            os.kill(p['pid'], signal.SIGTERM)
        except OSError:
            pass


def sdk_port(h, pkg):
    """The device port an SDK takes: the port map entry for pkg, else 7755."""
    try:
        with open(fs(h, '/data/local/tmp/devscenario-sdk-ports.json')) as f:
            port = json.load(f).get(pkg)
        if isinstance(port, int) and port > 0:
            return port
    except (OSError, ValueError, AttributeError):
        pass
    return 7755


def register_server(h, pkg, pid, port, real):
    """Called by the SDK server once it listens: records D and the real 127.0.0.1 port, writes the port file."""
    with open(fs(h, '/data/data/%s/files/devscenario-sdk-port' % pkg), 'w') as f:
        f.write('%d\n' % port)
    with locked(h) as d:
        p = d['procs'].get(pkg)
        if p and p['pid'] == pid:
            p.update(port=port, real=real)
            log_line(d, 'I', 'DsSdkPort', 'listening on %d' % port, pid)
            return True
    return False


def wanted(h, pkg, pid):
    """False once the state folder is gone or no longer lists this server (the server then exits)."""
    try:
        p = read(h)['procs'].get(pkg)
    except (OSError, ValueError):
        return False
    return bool(p) and p['pid'] == pid


def real_port(d, dev_port):
    """The 127.0.0.1 port of the server listening on device port D, or None."""
    for p in d['procs'].values():
        if p.get('port') == dev_port and 'real' in p and alive(p['pid']):
            return p['real']
    return None


def proc_net(h, d):
    """Writes fs/proc/net/tcp and tcp6: a LISTEN row per listening SDK (127.0.0.1:D, the app's uid)."""
    head = '  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n'
    rows = [(pkg, p) for pkg, p in sorted(d['procs'].items()) if 'port' in p and alive(p['pid'])]
    v4 = ''.join('%4d: 0100007F:%04X 00000000:0000 0A 00000000:00000000 00:00000000 00000000 %5d        0 %d 1 '
                 '0000000000000000 100 0 0 10 0\n' % (i, p['port'], d['packages'][pkg]['uid'], 40000 + i)
                 for i, (pkg, p) in enumerate(rows))
    for name, text in (('tcp', head + v4), ('tcp6', head.replace('address ', 'address' + ' ' * 25, 1))):
        with open(fs(h, '/proc/net/' + name), 'w') as f:
            f.write(text)


def log_line(d, prio, tag, msg, pid=None):
    t = time.localtime()
    pid = pid or 1542
    d.setdefault('logcat', []).append('%s.%03d %5d %5d %s %s: %s' % (
        time.strftime('%m-%d %H:%M:%S', t), now_ms() % 1000, pid, pid, prio, tag, msg))
    del d['logcat'][:-300]


# ---- layout and renderings --------------------------------------------------------------------------------

def screen(d):
    s = d['screen']
    return s.get('override_w', s['w']), s.get('override_h', s['h'])


def render(d, pkg=None):
    """The foreground app laid out: [{'n': stored node, 'b': visible [l,t,r,b], 'kids': [...]}] (roots)."""
    root = d['ui'].get(pkg or d['fg'])
    w, hgt = screen(d)

    def rec(n, dy, clip):
        l, t, r, b = n['bounds']
        v = [max(l, clip[0]), max(t + dy, clip[1]), min(r, clip[2]), min(b + dy, clip[3])]
        if v[0] >= v[2] or v[1] >= v[3]:
            return None
        kids = [k for k in (rec(c, dy - n.get('scroll', 0), v) for c in n.get('children', [])) if k]
        return {'n': n, 'b': v, 'kids': kids}
    r = rec(root, 0, [0, 0, w, hgt]) if root else None
    return [r] if r else []


def pre_order(roots):
    for r in roots:
        yield r
        yield from pre_order(r['kids'])


def shown_text(n):
    return '\u2022' * len(n.get('text', '')) if n.get('password') else n.get('text', '')


def sdk_node(r, pkg):
    n = r['n']
    return {'className': n['class'], 'text': shown_text(n), 'resourceId': n.get('resource-id', ''),
            'contentDesc': n.get('content-desc', ''), 'hint': n.get('hint', ''), 'packageName': pkg,
            'bounds': r['b'], 'clickable': bool(n.get('clickable')), 'longClickable': bool(n.get('long-clickable')),
            'focusable': bool(n.get('focusable')), 'focused': bool(n.get('focused')),
            'scrollable': bool(n.get('scrollable')), 'enabled': n.get('enabled', True),
            'checkable': bool(n.get('checkable')), 'checked': bool(n.get('checked')),
            'selected': bool(n.get('selected')), 'editable': bool(n.get('editable')), 'visible': True,
            'children': [sdk_node(k, pkg) for k in r['kids']]}


def sdk_tree(d):
    """The SDK tree JSON of the screen: {"roots": [node]} (the format TreeParser reads)."""
    return {'roots': [sdk_node(r, d['fg']) for r in render(d)]}


def _xml_node(r, pkg, i, out):
    n = r['n']
    a = [('index', i), ('text', shown_text(n)), ('resource-id', n.get('resource-id', '')), ('class', n['class']),
         ('package', pkg), ('content-desc', n.get('content-desc', ''))]
    a += [(k, str(bool(n.get(k))).lower()) for k in ('checkable', 'checked', 'clickable')]
    a += [('enabled', str(n.get('enabled', True)).lower())]
    a += [(k, str(bool(n.get(k))).lower()) for k in
          ('focusable', 'focused', 'scrollable', 'long-clickable', 'password', 'selected')]
    a += [('visible-to-user', 'true'), ('hint', n.get('hint', '')), ('bounds', '[%d,%d][%d,%d]' % tuple(r['b']))]
    attrs = ' '.join('%s=%s' % (k, quoteattr(str(v))) for k, v in a)
    out.append('<node %s%s>' % (attrs, '' if r['kids'] else ' /'))
    for j, k in enumerate(r['kids']):
        _xml_node(k, pkg, j, out)
    out.append('</node>' if r['kids'] else '')


def xml(d):
    """uiautomator dump XML of the screen."""
    out = ["<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"%d\">" % d['rotation']]
    for i, r in enumerate(render(d)):
        _xml_node(r, d['fg'], i, out)
    return ''.join(out) + '</hierarchy>'


def activity_top(d):
    """`dumpsys activity top` View Hierarchy lines (bounds relative to the parent)."""
    out = ['TASK %s id=%d' % (d['fg'], 100), '  ACTIVITY %s/%s %x pid=%s' % (
        d['fg'], d['activity'], 0x1a2b3c, (d['procs'].get(d['fg']) or {}).get('pid', 0)), '    View Hierarchy:']

    def rec(r, parent, ind):
        n = r['n']
        b = r['b']
        rel = (b[0] - parent[0], b[1] - parent[1], b[2] - parent[0], b[3] - parent[1])
        rid = n.get('resource-id', '')
        idp = ' #%x %s' % (0x7f0a0000 + sum(map(ord, rid)) % 0xffff, rid) if rid else ''
        out.append('%s%s{%x V.E...C.. ........ %d,%d-%d,%d%s}' % (' ' * ind, n['class'], zlib.crc32(n['id'].encode()) % 0xfffffff,
                                                                   *rel, idp))
        for k in r['kids']:
            rec(k, b, ind + 2)
    for r in render(d):
        rec(r, [0, 0], 6)
    return '\n'.join(out)


def path_at(d, x, y):
    """Rendered nodes from the root down to the topmost deepest one containing (x, y)."""
    path, level = [], render(d)
    while True:
        hit = [r for r in level if r['b'][0] <= x < r['b'][2] and r['b'][1] <= y < r['b'][3]]
        if not hit:
            return path
        path.append(hit[-1])
        level = hit[-1]['kids']


def hit(d, x, y):
    return (path_at(d, x, y) or [None])[-1]


def nodes(n):
    """A stored tree's nodes, pre-order."""
    yield n
    for c in n.get('children', []):
        yield from nodes(c)


def find_node(d, node_id, pkg=None):
    return next((n for n in nodes(d['ui'].get(pkg or d['fg']) or {}) if n.get('id') == node_id), None)


def focused(d):
    return next((n for n in nodes(d['ui'].get(d['fg']) or {}) if n.get('focused')), None)


# ---- actions ----------------------------------------------------------------------------------------------

def record(d, kind, tree, **kw):
    """Appends a recorded event while recording (tree = sdk_tree taken before the action)."""
    rec = d['rec']
    if rec['state'] == 'recording':
        rec['seq'] += 1
        rec['events'].append(dict({'seq': rec['seq'], 'kind': kind, 'x': 0, 'y': 0, 'toX': 0, 'toY': 0, 'tree': tree}, **kw))
        rec['dropped'] += max(0, len(rec['events']) - 500)
        del rec['events'][:-500]


def _fill(d, template, self_node):
    return re.sub(r'\{(\w+)\}', lambda m: (self_node if m.group(1) == 'self' else find_node(d, m.group(1)) or {})
                  .get('text', ''), template)


def tap(d, h, x, y, kind='tap'):
    """A tap at (x, y): the deepest clickable/checkable/editable view under it handles it."""
    tree = sdk_tree(d)
    path = path_at(d, x, y)
    acts = [r for r in path if r['n'].get('clickable') or r['n'].get('checkable') or r['n'].get('editable')
            or (kind == 'longPress' and r['n'].get('long-clickable'))]
    r = acts[-1] if acts else (path[-1] if path else None)
    record(d, kind, tree, x=x, y=y, toX=x, toY=y, **({'target': r['b']} if r else {}))
    if not acts or not r['n'].get('enabled', True):
        return None
    n = r['n']
    if n.get('checkable') and kind == 'tap':
        n['checked'] = not n.get('checked')
    if n.get('editable'):
        f = focused(d)
        if f:
            f['focused'] = False
        n['focused'] = d['ime']['visible'] = True
    act = (n.get('onTap') if kind == 'tap' else None) or {}
    d['auth'] = d.get('auth') or bool(act.get('auth'))
    if 'set' in act and find_node(d, act['set']):
        find_node(d, act['set'])['text'] = _fill(d, act['text'], n)
    if 'start' in act:
        pkg, _, a = act['start'].partition('/')
        d['fg'], d['activity'] = pkg, a
        launch_proc(d, h, pkg)
    return n


def long_press(d, h, x, y):
    return tap(d, h, x, y, 'longPress')


def _edit(d, change):
    f = focused(d)
    if not f or not f.get('editable'):
        return None
    tree = sdk_tree(d)
    f['text'] = change(f.get('text', ''))
    record(d, 'input', tree, text=f['text'], secret=bool(f.get('password')),
           field=f.get('resource-id') or f.get('hint') or f['id'])
    return f


def text(d, s):
    """Types s at the end of the focused editable field."""
    return _edit(d, lambda t: t + s)


def erase(d, count):
    return _edit(d, lambda t: t[:max(0, len(t) - count)])


def keycode(k):
    k = str(k).upper()
    return int(k) if k.isdigit() else KEYS.get(k[8:] if k.startswith('KEYCODE_') else k)


def key(d, h, k):
    """A key event: DEL/FORWARD_DEL erase, BACK hides the keyboard or leaves the app, HOME, ENTER, SPACE..."""
    code = keycode(k)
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
        d['fg'], d['activity'] = d['launcher'], d['packages'][d['launcher']]['activity']
        d['ime']['visible'] = False
        launch_proc(d, h, d['launcher'])
    if code in (66, 111):
        d['ime']['visible'] = False
    return code is not None


def scrollable_at(d, x, y):
    s = [r for r in path_at(d, x, y) if r['n'].get('scrollable')]
    return s[-1] if s else None


def scroll(r, dy):
    """Scrolls rendered scrollable r by dy (content moves up for dy > 0); returns (moved, at_end)."""
    n = r['n']
    top = min((c['bounds'][1] for c in n.get('children', [])), default=n['bounds'][1])
    bottom = max((c['bounds'][3] for c in n.get('children', [])), default=n['bounds'][3])
    limit = max(0, bottom - top - (n['bounds'][3] - n['bounds'][1]))
    old = n.get('scroll', 0)
    n['scroll'] = max(0, min(limit, old + dy))
    return n['scroll'] != old, n['scroll'] == (limit if dy > 0 else 0)


def swipe(d, h, x1, y1, x2, y2, ms=300, kind='swipe'):
    """A swipe: press-and-hold when it doesn't move (long press from 500 ms), else scrolls the view under its start."""
    if (x1, y1) == (x2, y2):
        return long_press(d, h, x1, y1) if ms >= 500 else tap(d, h, x1, y1)
    tree = sdk_tree(d)
    r = scrollable_at(d, x1, y1)
    record(d, kind, tree, x=x1, y=y1, toX=x2, toY=y2, **({'target': r['b']} if r else {}))
    return scroll(r, y1 - y2) if r else (False, False)


def drag(d, h, x1, y1, x2, y2, ms=600):
    return swipe(d, h, x1, y1, x2, y2, ms, 'swipe')


def scroll_by(d, x, y, dx, dy):
    """SDK scrollBy: scrolls the scrollable under (x, y) by dy; returns (handled, at_end)."""
    r = scrollable_at(d, x, y)
    return (True, scroll(r, dy)[1]) if r else (False, False)
