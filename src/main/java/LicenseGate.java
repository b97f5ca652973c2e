/*
 * Puts program startup behind an online license check. start derives a device id from the Windows
 * machine GUID, takes the key from key.txt or asks the user for one, and calls renew. renew posts
 * the key and device, checks the signed lease with verify and stores it as lease.dat. After the
 * first success, two daemon tasks keep the shared volatile state (allowed, validUntil, checkedAt)
 * up to date: one renews every 60 seconds and one re-checks isValid every 2 seconds. Other code
 * calls require, which throws once the lease has ended or has not been renewed for 300 seconds.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

public final class LicenseGate{
static final String ENDPOINT=System.getProperty("macrozginieszz.license",
"https://license-server.example/v1/activate");
static final String PUBLIC_KEY=
"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvp2qqb49gH21nmmhEEpyW6tFCbXi8b6csgq55cZYH8XQ45movaOJv3EYRLsb1GbOsQjBjM/mQvks6SUrT84s7Qka/A1B8DEOaR9QI4kt4zBhWk1QNWlLWHg8HCjF8iT4VnHIu7RlZCwK0E2tKiNMA2L25Df72B2NS9jbMA6fECAAj6am9xMTfnjGRDQEuzGLPtoB2rgKXK6Q/LpvgjA7HGF8PuNJwU3wL4YprkJMEWn2Yh6HpNptm1EAmXNAs8jK2DDktcnc56q3hukDs/qL6CLSyGE+bYbj6YDdIX/UyT42LwiGL9OsAeIO+VnLNAL/OsWCA/Qa76lX4KxEf5sFkwIDAQAB";
/**
 * Paths.get throws when LOCALAPPDATA is unset, so class initialization fails on a system without
 * that variable.
 */
static final Path DIR=Paths.get(System.getenv("LOCALAPPDATA"),"Macrozginieszz","License");
static final Path LEASE=DIR.resolve("lease.dat"),KEY=DIR.resolve("key.txt");
/**
 * The three fields are volatile because the scheduler thread writes them and other threads read
 * them; validUntil is in epoch seconds and checkedAt is a System.nanoTime reading.
 */
static volatile long validUntil;
static volatile long checkedAt;
static volatile boolean allowed;
static String device,key;
/**
 * A single daemon thread means the renewal task and the 2-second check never run at the same time,
 * and it does not keep the JVM alive.
 */
static final ScheduledExecutorService scheduler=
Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"license-check");
t.setDaemon(true);return t;});

@SuppressWarnings("serial")
static class Denied extends IOException{
Denied(String message){super(message);}}

/**
 * Waits up to 5 seconds for reg.exe and reads at most 8 KiB of its output; it throws on a timeout,
 * a nonzero exit code or a missing MachineGuid line.
 */
static String machine()throws Exception{
Process process=new ProcessBuilder("reg.exe","query",
"HKLM\\SOFTWARE\\Microsoft\\Cryptography","/v","MachineGuid","/reg:64")
.redirectErrorStream(true).start();
if(!process.waitFor(5,TimeUnit.SECONDS)){
process.destroyForcibly();
throw new IOException("Brak identyfikatora komputera");
}
String data=new String(read(process.getInputStream(),8*1024),StandardCharsets.UTF_8);
if(process.exitValue()!=0)throw new IOException("Brak identyfikatora komputera");
for(String line:data.split("\\r?\\n")){
String[] parts=line.trim().split("\\s+");
// A line such as "MachineGuid REG_SZ value" splits into three tokens, and the last token is the
// value.
if(parts.length>=3&&parts[0].equalsIgnoreCase("MachineGuid"))
return parts[parts.length-1].trim().toLowerCase(Locale.ROOT);
}
throw new IOException("Brak identyfikatora komputera");
}

/**
 * Closes the stream and throws as soon as the total would pass max; a response of exactly max
 * bytes is accepted.
 */
static byte[] read(InputStream source,int max)throws IOException{
try(InputStream input=source;ByteArrayOutputStream out=new ByteArrayOutputStream()){
byte[] buffer=new byte[1024];
for(int n;(n=input.read(buffer))!=-1;){
if(out.size()+n>max)throw new IOException("Za duza odpowiedz");
out.write(buffer,0,n);
}
return out.toByteArray();
}
}

static String device()throws Exception{
// The 32-byte digest becomes 64 lowercase hex digits after "v1-"; value&255 stops negative bytes
// from sign-extending.
byte[] digest=MessageDigest.getInstance("SHA-256")
.digest(("macrozginieszz-v1:"+machine()).getBytes(StandardCharsets.UTF_8));
StringBuilder result=new StringBuilder("v1-");
for(byte value:digest)result.append(String.format("%02x",value&255));
return result.toString();
}

/**
 * The signature is checked before any payload field is trusted. The payload has five lines: "MZ1",
 * an unchecked field, the device, start and end in epoch seconds. With now=1000, start=990 and
 * end=1290, the lease passes; start=990 with end=1300 fails because it spans 310 seconds. Bad
 * Base64 throws IllegalArgumentException, not Denied.
 */
static long verify(String lease,String expectedDevice,long now)throws Exception{
String[] parts=lease.trim().split("\\.");
if(parts.length!=2)throw new Denied("Nieprawidlowa odpowiedz licencji");
byte[] payload=Base64.getDecoder().decode(parts[0]);
Signature signature=Signature.getInstance("SHA256withRSA");
signature.initVerify(KeyFactory.getInstance("RSA")
.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
signature.update(payload);
if(!signature.verify(Base64.getDecoder().decode(parts[1])))
throw new Denied("Nieprawidlowy podpis licencji");
String[] fields=new String(payload,StandardCharsets.UTF_8).split("\n");
if(fields.length!=5||!fields[0].equals("MZ1")||!fields[2].equals(expectedDevice))
throw new Denied("Licencja innego komputera");
long start=Long.parseLong(fields[3]),end=Long.parseLong(fields[4]);
if(start>now+30||end<=now||end<=start||end-start>300)
throw new Denied("Licencja wygasla");
return end;
}

/**
 * Synchronized so the call from start and the scheduled renewals never overlap.
 */
static synchronized void renew()throws Exception{
HttpURLConnection connection=(HttpURLConnection)new URL(ENDPOINT).openConnection();
connection.setConnectTimeout(7000);
connection.setReadTimeout(7000);
connection.setInstanceFollowRedirects(false);
connection.setRequestMethod("POST");
connection.setDoOutput(true);
connection.setRequestProperty("Content-Type","application/json");
try{
byte[] body=("{\"key\":\""+key+"\",\"device\":\""+device+"\"}").getBytes(StandardCharsets.UTF_8);
try(OutputStream output=connection.getOutputStream()){output.write(body);}
int status=connection.getResponseCode();
if(status==400||status==403)
throw new Denied("Licencja nieaktywna, wygasla lub przypisana do innego komputera.");
if(status!=200)throw new IOException("Serwer licencji jest niedostepny ("+status+")");
String response=new String(read(connection.getInputStream(),4096),StandardCharsets.UTF_8);
long end=verify(response,device,System.currentTimeMillis()/1000);
Files.createDirectories(DIR);
// Writing to a temp file and then moving it keeps lease.dat from being left half-written; after a
// successful move the deleteIfExists in finally does nothing.
Path temporary=Files.createTempFile(DIR,"lease-",".tmp");
try{
Files.write(temporary,response.getBytes(StandardCharsets.UTF_8));
Files.move(temporary,LEASE,StandardCopyOption.REPLACE_EXISTING);
}finally{
Files.deleteIfExists(temporary);
}
validUntil=end;
checkedAt=System.nanoTime();
// allowed is written last, so a thread that reads it as true also sees the new validUntil and
// checkedAt.
allowed=true;
}finally{
connection.disconnect();
}
}

public static boolean start(){
try{
device=device();
Files.createDirectories(DIR);
if(Files.exists(KEY))
key=new String(Files.readAllBytes(KEY),StandardCharsets.UTF_8).trim();
// Loops until renew succeeds. A stored key in the wrong format prompts at once, and cancelling the
// dialog returns false.
for(;;){
if(key==null||!key.matches("MZ-(?:[A-F0-9]{8}-){3}[A-F0-9]{8}")){
String typed=JOptionPane.showInputDialog(null,
"Wpisz klucz licencji. Wymagany internet.\nJeden klucz aktywuje jeden komputer.",
"Macrozginieszz — aktywacja",JOptionPane.PLAIN_MESSAGE);
if(typed==null)return false;
key=typed.trim().toUpperCase(Locale.ROOT);
if(!key.matches("MZ-(?:[A-F0-9]{8}-){3}[A-F0-9]{8}")){
key=null;
JOptionPane.showMessageDialog(null,"Nieprawidlowy format klucza.");
continue;
}
}
try{
renew();
// The key file is written only after the server has accepted the key.
Files.write(KEY,key.getBytes(StandardCharsets.UTF_8));
break;
}catch(Denied denied){
// Clearing the key makes the next pass ask for a new one.
key=null;
Files.deleteIfExists(LEASE);
JOptionPane.showMessageDialog(null,denied.getMessage());
}catch(Exception ignored){
JOptionPane.showMessageDialog(null,
"Nie mozna sprawdzic licencji. Sprawdz internet i uruchom program ponownie.");
return false;
}
}
scheduler.scheduleWithFixedDelay(()->{
try{renew();}
catch(Denied denied){invalidate();}
catch(Exception ignored){if(!isValid())invalidate();}
},60,60,TimeUnit.SECONDS);
scheduler.scheduleWithFixedDelay(()->{if(!isValid())invalidate();},2,2,TimeUnit.SECONDS);
return true;
}catch(Exception error){
JOptionPane.showMessageDialog(null,"Nie mozna uruchomic aktywacji: "+error.getMessage());
return false;
}
}

static boolean isValid(){
// Using nanoTime for the elapsed check means changing the wall clock cannot extend it.
return allowed&&System.currentTimeMillis()/1000<validUntil&&
System.nanoTime()-checkedAt<TimeUnit.SECONDS.toNanos(300);
}

public static void require(){
if(!isValid())throw new IllegalStateException("Wymagana aktywna licencja");
}

static void invalidate(){
// checkedAt is left as it is; only renew sets allowed back to true.
allowed=false;
validUntil=0;
try{Files.deleteIfExists(LEASE);}catch(IOException ignored){}
}
}
