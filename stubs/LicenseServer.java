/*
 * Stand-in for the licence server's POST /v1/activate, run as `java stubs/LicenseServer.java PORT`
 * on 127.0.0.1. It holds no signing key and never issues a lease: it reads the JSON body, answers
 * 400 when the key or the device is missing and 403 otherwise, and prints each request it refuses.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class LicenseServer{
public static void main(String[] args)throws Exception{
HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);
server.createContext("/v1/activate",exchange->{
String body=new String(exchange.getRequestBody().readNBytes(8192),StandardCharsets.UTF_8);
int status=field(body,"key")&&field(body,"device")?403:400;
System.out.println("odrzucono ("+status+"): "+exchange.getRequestMethod()+" "+body);
exchange.sendResponseHeaders(status,-1);
exchange.close();
});
server.start();
System.out.println("Stand-in serwera licencji: http://127.0.0.1:"+args[0]+"/v1/activate");
}
// True when the JSON body holds the field as a non-empty string.
static boolean field(String body,String name){
return Pattern.compile("\""+name+"\"\\s*:\\s*\"[^\"]+\"").matcher(body).find();
}
}
