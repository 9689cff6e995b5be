<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Recupero password</title></head>
<body><h1>Recupero password</h1><form method="post" action="recovery.request.aspx">
<p>Inserisci l'e-mail con cui sei registrato: ti invieremo le istruzioni.</p>
<p><input type="email" name="email"> <button type="submit">Invia</button></p></form></body></html>
