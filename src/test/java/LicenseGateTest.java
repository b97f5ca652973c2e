/*
 * Exercises LicenseGate's renewal over HTTP, its check of the server's answer, its bounded stream
 * read and its lease check, using a loopback HttpServer and the gate's static fields set directly.
 * The tests write the static key, device, allowed, validUntil and checkedAt, so this state stays
 * changed for later tests in the same JVM.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

// The licence gate's start job, behind the gate: no test makes or accepts a key.
class LicenseGateTest{
@Test void renewStoresNothingWhenServerRefusesOrFails()throws Exception{
// A one-element array lets the handler lambda see the status code the test switches from 403 to
// 503.
int[] status={403};
// Surefire points LicenseGate.ENDPOINT at this loopback port.
HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",new URL(LicenseGate.ENDPOINT).getPort()),0);
// The request body is read in full before the reply, and -1 sends the reply with no body.
server.createContext("/v1/activate",exchange->{exchange.getRequestBody().readAllBytes();exchange.sendResponseHeaders(status[0],-1);exchange.close();});
server.start();
try{
LicenseGate.key="MZ-0123ABCD-0123ABCD-0123ABCD-0123ABCD";
LicenseGate.device="v1-test";
// The lease file is removed first, so the next assertions show that a refused renewal wrote
// nothing.
Files.deleteIfExists(LicenseGate.LEASE);
assertThrows(LicenseGate.Denied.class,LicenseGate::renew);
assertFalse(Files.exists(LicenseGate.LEASE));
status[0]=503;
IOException unavailable=assertThrows(IOException.class,LicenseGate::renew);
// A 503 must surface as a plain IOException, not as Denied, so a server failure stays apart from a
// refusal.
assertFalse(unavailable instanceof LicenseGate.Denied);
}finally{server.stop(0);}
}

@Test void verifyRefusesBadSignatureAndMissingDot(){
// A value with a dot reaches the signature check and is refused there, while a value with no dot
// is refused as a malformed answer.
assertEquals("Nieprawidlowy podpis licencji",assertThrows(LicenseGate.Denied.class,()->LicenseGate.verify("TVox."+Base64.getEncoder().encodeToString(new byte[256]),"v1-test",1000)).getMessage());
assertEquals("Nieprawidlowa odpowiedz licencji",assertThrows(LicenseGate.Denied.class,()->LicenseGate.verify("TVox","v1-test",1000)).getMessage());
}

@Test void readAcceptsExactlyMaxBytes()throws Exception{
assertEquals(3000,LicenseGate.read(new ByteArrayInputStream(new byte[3000]),3000).length);
// The limit is inclusive: 3000 bytes pass with a limit of 3000, and 3001 bytes throw.
assertThrows(IOException.class,()->LicenseGate.read(new ByteArrayInputStream(new byte[3001]),3000));
}

@Test void requireThrowsWithoutValidLease(){
LicenseGate.allowed=false;
assertEquals("Wymagana aktywna licencja",assertThrows(IllegalStateException.class,LicenseGate::require).getMessage());
LicenseGate.allowed=true;
// Even with allowed set, a validUntil one second in the past, in epoch seconds, makes require
// throw.
LicenseGate.validUntil=System.currentTimeMillis()/1000-1;
LicenseGate.checkedAt=System.nanoTime();
assertThrows(IllegalStateException.class,LicenseGate::require);
}
}
