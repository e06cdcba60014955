#!/usr/bin/env python3
"""Stand-in for the SOAP server that the app calls at <Server>/WServices.asmx, which can't be had.

It answers the four methods of Utils from an SQLite database loaded from server.sql beside it:
getTerminalConfig, Post, GetDataTableJSON and GetDataTableJSONZIP. The SQL sentences that the app
sends are T-SQL; isnull(a, b) is read as SQLite's ifnull, and iif is SQLite's own.

    python3 stubs/server.py [PORT]     (8080 by default; 0 takes a free port)

It prints the port it listens on, then serves on 127.0.0.1 until stopped.
"""
import base64
import gzip
import json
import os
import re
import sqlite3
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.etree import ElementTree
from xml.sax.saxutils import escape

ENV = 'http://schemas.xmlsoap.org/soap/envelope/'
db = sqlite3.connect(':memory:', check_same_thread=False)
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'server.sql'), encoding='utf-8') as f:
    db.executescript(f.read())
lock = threading.Lock()


def local(tag):
    return tag.rsplit('}', 1)[-1]


def get_terminal_config(TerminalId):
    row = db.execute('SELECT ClientId, ClientName, Server, PingTime, EquipmentId, Activo FROM tTerminales '
                     'WHERE TerminalId = ?', (TerminalId,)).fetchone()
    if row is None:
        return json.dumps({'ReturnCode': '9'})
    if not row[5]:
        return json.dumps({'ReturnCode': '8'})
    return json.dumps(dict(zip(('ReturnCode', 'ClientId', 'ClientName', 'Server', 'PingTime', 'EquipmentId'),
                               ('0',) + row[:5])))


def post(IdTerminal, Message):
    db.execute('INSERT INTO tMensajes (IdTerminal, Mensaje) VALUES (?, ?)', (IdTerminal, Message))
    return 'OK'


def data_table(SqlSentence):
    cursor = db.execute(re.sub(r'\bisnull\s*\(', 'ifnull(', SqlSentence, flags=re.I))
    names = [c[0] for c in cursor.description]
    rows = [{n: '' if v is None else str(v) for n, v in zip(names, row)} for row in cursor.fetchall()]
    return json.dumps(rows, ensure_ascii=False)


def data_table_zip(SqlSentence):
    raw = data_table(SqlSentence).encode('utf-8')
    return base64.b64encode(struct.pack('<I', len(raw)) + gzip.compress(raw)).decode('ascii')


METHODS = {'getTerminalConfig': get_terminal_config, 'Post': post,
           'GetDataTableJSON': data_table, 'GetDataTableJSONZIP': data_table_zip}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.endswith('/WServices.asmx'):
            return self.send_error(404)
        body = ElementTree.fromstring(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        call = next(iter(body.find('{%s}Body' % ENV)))
        name = local(call.tag)
        namespace = call.tag[1:].split('}')[0] if call.tag.startswith('{') else ''
        args = {local(child.tag): child.text or '' for child in call}
        try:
            with lock:
                result = METHODS[name](**args)
            status, xml = 200, '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse>' % (
                name, escape(namespace), name, escape(result), name, name)
        except Exception as e:
            status, xml = 500, '<soap:Fault><faultcode>soap:Server</faultcode><faultstring>%s</faultstring></soap:Fault>' % escape(
                '%s: %s' % (type(e).__name__, e))
        answer = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>%s</soap:Body>'
                  '</soap:Envelope>' % (ENV, xml)).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'text/xml; charset=utf-8')
        self.send_header('Content-Length', str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
