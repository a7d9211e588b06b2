package example.vendor.mdmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnovel.android.mdm.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the report server (AppConfig.serverScheme://serverHost/serverPath, by default
 * mdmserver.vendor.example), which can't be had, and for the public Wi-Fi test file on
 * vendor.example (AppConfig.wifiTestUrl). It listens on 127.0.0.1 only, parses each posted XML
 * request and keeps it for inspection, and answers as DataReporter reads a reply: status OK, the
 * server time, the currentupdate that was sent, and the commands queued since the last reply. It
 * is the licence side as well, so it refuses every registration.
 * 
 * Run alone: java -cp target/classes example.vendor.mdmserver.ReportServer [port] (0 or none: any).
 */
public final class ReportServer
{
    public static final String WIFI_TEST_PATH = "/mdm-deploy/public_wifi_test.dat";
    
    /**
     * One posted request, as parsed, and the reply it got.
     */
    public static final class Post
    {
        public final String  body;
        public final Element root;
        public String        reply;
        
        Post(String body, Element root)
        {
            this.body = body;
            this.root = root;
        }
        
        /**
         * The attributes of the first element of that name (for example "id" or "register"), or
         * null.
         */
        public Map<String, String> element(String name)
        {
            NodeList nodes = root.getElementsByTagName(name);
            
            return nodes.getLength() == 0 ? null : attributes((Element) nodes.item(0));
        }
        
        /**
         * The attributes of each row of the named table, such as "checkin" or "appstats".
         */
        public List<Map<String, String>> rows(String table)
        {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            NodeList tables = root.getElementsByTagName("table");
            
            for (int i = 0; i < tables.getLength(); i++)
            {
                Element element = (Element) tables.item(i);
                
                if (!table.equals(element.getAttribute("table"))) continue;
                
                for (int j = 0; j < element.getChildNodes().getLength(); j++)
                {
                    if (element.getChildNodes().item(j) instanceof Element)
                        rows.add(attributes((Element) element.getChildNodes().item(j)));
                }
            }
            
            return rows;
        }
        
        private static Map<String, String> attributes(Element element)
        {
            Map<String, String> map = new HashMap<String, String>();
            NamedNodeMap attributes = element.getAttributes();
            
            for (int i = 0; i < attributes.getLength(); i++)
                map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            
            return map;
        }
    }
    
    private final HttpServer     server;
    private final String         wifiTestFile;
    private final List<Post>     posts     = new ArrayList<Post>();
    private final List<String[]> commands  = new ArrayList<String[]>();
    private PrintStream          log       = null;
    
    /**
     * Starts listening on 127.0.0.1 at port (0: any free port). wifiTestFile is the body served at
     * WIFI_TEST_PATH.
     */
    public ReportServer(int port, String wifiTestFile) throws IOException
    {
        this.wifiTestFile = wifiTestFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }
    
    public int getPort()
    {
        return server.getAddress().getPort();
    }
    
    public void stop()
    {
        server.stop(0);
    }
    
    public synchronized List<Post> posts()
    {
        return new ArrayList<Post>(posts);
    }
    
    /**
     * Queues a command (report_interval, report_granular, report_max_hist) for the next OK reply.
     */
    public synchronized void queueCommand(String command, String arguments)
    {
        commands.add(new String[] { command, arguments });
    }
    
    private void handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String reply, request = "";
        int status = 200;
        
        if ("GET".equals(method) && WIFI_TEST_PATH.equals(path))
        {
            reply = wifiTestFile;
        }
        else if ("POST".equals(method))
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            int count;
            
            while ((count = in.read(buffer)) != -1) body.write(buffer, 0, count);
            
            request = body.toString("UTF-8");
            reply = answer(request);
        }
        else
        {
            status = 404;
            reply = "";
        }
        
        if (log != null) log.println(method + " " + path + " " + request + "\n-> " + status + " " + reply);
        
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", status == 200 && "POST".equals(method) ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
    
    /**
     * Parses and keeps one posted request and builds its reply. The payload says UTF-16 but is
     * ASCII with numeric references, so it is parsed as text and its declaration ignored.
     */
    synchronized String answer(String body)
    {
        Element root;
        
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
            root = doc.getDocumentElement();
        }
        catch (Exception e)
        {
            return reply("Invalid", null, null);
        }
        
        Post post = new Post(body, root);
        posts.add(post);
        
        Map<String, String> id = post.element("id");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        if (!"mdmserver".equals(root.getNodeName()) || (post.element("register") == null && (id == null || id.get("currentupdate") == null)))
            post.reply = reply("Invalid", null, null);
        else if (post.element("register") != null)
            post.reply = reply("Refused", null, null);
        else
            post.reply = reply("OK", format.format(new Date()), id.get("currentupdate"));
        
        return post.reply;
    }
    
    private String reply(String status, String serverTime, String currentUpdate)
    {
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mdmserver>");
        reply.append("<response status=\"").append(escape(status)).append('"');
        
        if (serverTime != null)
        {
            reply.append(" servertime=\"").append(serverTime).append('"');
            reply.append(" currentupdate=\"").append(escape(currentUpdate)).append('"');
        }
        
        reply.append("/>");
        
        if ("OK".equals(status))
        {
            for (String[] command : commands)
            {
                reply.append("<command datetime=\"").append(serverTime)
                     .append("\" command=\"").append(escape(command[0]))
                     .append("\" arguments=\"").append(escape(command[1])).append("\"/>");
            }
            
            commands.clear();
        }
        
        return reply.append("</mdmserver>").toString();
    }
    
    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    public static void main(String[] args) throws IOException
    {
        ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, AppConfig.signingHash);
        server.log = System.out;
        
        System.out.println("Report server listening on 127.0.0.1:" + server.getPort());
    }
}
