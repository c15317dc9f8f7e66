/*
 * Provides a streaming JSON reader that subclasses complete to pull values from a document token
 * by token. Either parseJson overload builds a Jackson parser with comments allowed and hands it
 * to executeParseLogic. That method calls preprocess, clears the array and object name stacks,
 * then walks the tokens, sending container starts and ends to handlers and every other value to
 * handleFieldParsing. It then closes the parser and calls postprocess. The stacks hold the key
 * names of the containers currently open, so a subclass can tell where a value sits.
 */
package com.solviren.android.common.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.solviren.android.commoncore.log.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public abstract class AbstractJsonReader
{
    /**
     * This caps loop iterations, not bytes: once it is reached the walk stops, and postprocess
     * runs on whatever was read up to that point.
     */
    protected static int MAX_LOOP_CHECK = 2000000;

    /**
     * Pushed on START_ARRAY and popped on END_ARRAY, so the top is the key of the innermost open
     * array; a container with no key, such as the root, pushes null.
     */
    protected Stack<String> mArrayStack;

    protected Stack<String> mObjectStack;

    public AbstractJsonReader()
    {
        super();
    }

    private void executeParseLogic(JsonParser jp) throws IOException
    {
        preprocess();
        mArrayStack = new Stack<String>();
        mObjectStack = new Stack<String>();
        int loopCheck = 0;
        while (loopCheck < MAX_LOOP_CHECK)
        {
            loopCheck++;
            jp.nextToken();
            // The name is read before the step past FIELD_NAME, so the value token that follows is
            // handled under its key.
            String keyName = jp.getCurrentName();
            // At end of input nextToken leaves no current token and no name, which ends the loop
            // normally.
            if ((keyName == null) && (jp.getCurrentToken() == null))
            {
                // if we got here, then we hit the end of the json stream
                break;
            }
            // A key and its value are consumed in one iteration, so handlers never see a
            // FIELD_NAME token.
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                jp.nextToken();
            }
            // A handler that returns false stops the walk early, and the parser is still closed
            // and postprocess still called.
            if (jp.getCurrentToken() == JsonToken.START_ARRAY)
            {
                if (!handleStartArray(keyName, jp))
                {
                    break;
                }
            }
            else if (jp.getCurrentToken() == JsonToken.END_OBJECT)
            {
                if (!handleEndObject(keyName, jp))
                {
                    break;
                }
            }
            else if (jp.getCurrentToken() == JsonToken.END_ARRAY)
            {
                if (!handleEndArray(keyName, jp))
                {
                    break;
                }
            }
            else if (jp.getCurrentToken() == JsonToken.START_OBJECT)
            {
                if (!handleStartObject(keyName, jp))
                {
                    break;
                }
            }
            else
            {
                handleFieldParsing(keyName, jp);
            }
        }
        // An IOException from nextToken propagates before this line, so in that case neither close
        // nor postprocess runs.
        jp.close();

        postprocess();
    }

    public abstract void postprocess();

    protected abstract void handleFieldParsing(String keyName,
                                               JsonParser jp);

    /**
     * Overrides should keep this pop, or the stack stops matching the document's nesting.
     */
    protected boolean handleEndArray(String keyName,
                                     JsonParser jp)
    {
        mArrayStack.pop();
        return true;
    }

    protected boolean handleEndObject(String keyName,
                                      JsonParser jp)
    {
        mObjectStack.pop();
        return true;
    }

    protected boolean handleStartArray(String keyName,
                                       JsonParser jp)
    {
        try
        {
            mArrayStack.push(keyName);
        }
        catch (Exception e)
        {
            L.e("Parser error in handleStartArray", e);
        }
        return true;
    }

    protected boolean handleStartObject(String keyName,
                                        JsonParser jp)
    {
        try
        {
            mObjectStack.push(keyName);
        }
        catch (Exception e)
        {
            L.e("Parser error in handleStartObject", e);
        }
        return true;
    }

    public abstract void preprocess();

    /**
     * Both overloads differ only in their input source, and each builds a fresh factory per call.
     */
    public void parseJson(InputStream is) throws Exception
    {
        JsonFactory factory = new JsonFactory();
        factory.enable(JsonParser.Feature.ALLOW_COMMENTS);
        factory.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        JsonParser jp = factory.createParser(is);
        executeParseLogic(jp);
    }

    public void parseJson(String jsonString) throws IOException
    {
        JsonFactory factory = new JsonFactory();
        factory.enable(JsonParser.Feature.ALLOW_COMMENTS);
        factory.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        JsonParser jp = factory.createParser(jsonString);
        executeParseLogic(jp);
    }
}
