package com.jalsalix.agr.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.jalsalix.agr.lsp.stub.StubLanguageServer;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.zenvenex.Engine;
import com.zenvenex.ParseDiagnostic;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InsertTextFormat;
import org.junit.jupiter.api.Test;

class LspRoundTripTest {

    private static final String DOC = "class Point {\n  x = 0;\n  Point(x, y) { this.x = x; }\n"
            + "  dist2(dx, dy) { return dx * dy; }\n}\np = new Point(1, 2);\n";

    @Test
    void stubServerCompletesAndMarksParseErrors() throws Exception {
        Pipe toServer = Pipe.open();
        Pipe toClient = Pipe.open();
        // What the server sends is copied here, since a client without an editor draws no diagnostics.
        StringBuffer sent = new StringBuffer();
        StubLanguageServer.serve(Channels.newInputStream(toServer.source()),
                new FilterOutputStream(Channels.newOutputStream(toClient.sink())) {
                    @Override
                    public void write(int b) throws IOException {
                        super.write(b);
                        sent.append((char) b);
                    }
                });
        LspClient client = new LspClient(null);
        client.setRenderDiagnostics(false);
        client.start(Channels.newInputStream(toClient.source()), Channels.newOutputStream(toServer.sink()));

        CompletionResult start = client.complete(DOC + "Po", 6, 2).get(10, TimeUnit.SECONDS);
        assertFalse(start.isIncomplete());
        assertTrue(labels(start).contains("Point"), labels(start).toString());

        List<CompletionItem> members = client.complete(DOC + "p.", 6, 2).get(10, TimeUnit.SECONDS).getItems();
        assertEquals(List.of("dist2"), labels(members));
        assertEquals("dist2(${1:dx}, ${2:dy})$0", members.get(0).getInsertText());
        assertEquals(InsertTextFormat.Snippet, members.get(0).getInsertTextFormat());

        String broken = DOC + "if (true) {\n  p = 1;\n";
        Engine engine = new ZenvenexLang().setupEngine();
        engine.setLogger(null);
        try {
            engine.parseScriptLine(broken, 1);
        } catch (Exception expected) {
            // The parser's own position is the one the server must report.
        }
        ParseDiagnostic d = engine.getParseDiagnostics().get(0);
        int mark = sent.length();
        client.setDocument(broken);
        awaitAfter(sent, mark, "\"diagnostics\":[{\"range\":{\"start\":{\"line\":" + (d.getLine() - 1)
                + ",\"character\":" + (d.getCol() - 1) + "}");
        mark = sent.length();
        client.setDocument(broken + "}\n");
        awaitAfter(sent, mark, "\"diagnostics\":[]");
    }

    private static List<String> labels(CompletionResult result) {
        return labels(result.getItems());
    }

    private static List<String> labels(List<CompletionItem> items) {
        return items.stream().map(CompletionItem::getLabel).toList();
    }

    private static void awaitAfter(StringBuffer sent, int from, String wanted) throws InterruptedException {
        for (int i = 0; i < 100 && sent.indexOf(wanted, from) < 0; i++) Thread.sleep(100);
        assertTrue(sent.indexOf(wanted, from) >= 0, sent.substring(from));
    }
}
