/*
 * Turns JSON objects into BaseModel subclasses by looking up a ParseMethod registered under a type
 * string. Callers register parsers on the shared instance with addParser, optionally chaining
 * aliases through the returned AddAlias, before calling parse. parse takes the type from _type,
 * sends error_type objects straight to errorParseMethod, treats untyped objects with spectra as
 * "POST spectra", resolves one alias step and then dispatches.
 */
package com.jalvotec.android.common.model;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.exception.ModelParserException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericModelParser {

    private static final Logger log = Logger.getLogger(GenericModelParser.class);
    private static GenericModelParser instance = new GenericModelParser();
    /**
     * error_type is required, so its absence throws JSONException; message defaults to null and
     * extra_info is set only when present.
     */
    public static final ParseMethod<BaseErrorModel> errorParseMethod = new ParseMethod<BaseErrorModel>() {
        @Override
        public BaseErrorModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {
            BaseErrorModel m = new BaseErrorModel();
            m.setErrorJson(jsonObject);
            m.setErrorType(jsonObject.getString("error_type"));
            m.setErrorMessage(jsonObject.optString("message", null));
            if (jsonObject.has("extra_info"))
                m.setExtraInfo(jsonObject.getString("extra_info"));
            return m;
        }
    };

    public static GenericModelParser getInstance() {
        return instance;
    }

    private HashMap<String, ParseMethod<?>> parsers = new HashMap<>();
    private HashMap<String, String> aliases = new HashMap<>();

    /**
     * Registering a type twice throws RuntimeException; the returned AddAlias lets calls chain,
     * e.g. addParser("a", m).addAlias("b") maps b to a.
     */
    public AddAlias addParser(String type, ParseMethod<?> parseMethod) {
        if (parsers.keySet().contains(type)) {
            throw new RuntimeException("parser for: " + type + " already defined");
        }
        this.parsers.put(type, parseMethod);
        return new AddAlias(type);
    }

    /**
     * Targets are stored one step deep: after addAlias("b", "a"), addAlias("c", "b") stores c to
     * a. An alias whose target only later becomes an alias keeps the indirect target, so the
     * target's own alias has to be added first.
     */
    public void addAlias(String alias, String of) {
        if (aliases.containsKey(of)) {// make sure we have a direct reference to the actual type
            of = aliases.get(of);
        }
        aliases.put(alias, of);
    }

    public class AddAlias {

        private String type;

        public AddAlias(String type) {
            this.type = type;
        }

        public AddAlias addAlias(String alias) {
            GenericModelParser.this.addAlias(alias, type);
            return this;
        }
    }

    /**
     * The cast to T is unchecked, so a caller expecting the wrong subclass gets ClassCastException
     * at its own assignment rather than here.
     */
    public final <T extends BaseModel> T parse(JSONObject jsonObject) throws ModelParserException {
        try {
            String type;
            if (jsonObject.has("_type")) {
                type = jsonObject.optString("_type");
            } else if (jsonObject.has("error_type")) {
                log.d("parse error: " + jsonObject.toString());
                // Error objects bypass both the registry and the aliases.
                return (T) errorParseMethod.parse(this, jsonObject);
            } else if (jsonObject.has("spectra")) { // objects without a type but with spectra are treated as spectra
                type = "POST spectra";
            } else {
                log.e("object must have _type or error_type property ");
                return null;
            }

            if (aliases.containsKey(type)) {
                log.d("alias type: " + type);
                type = aliases.get(type);
                log.d("concrete type will be: " + type);
            }
            ParseMethod<?> parseMethod = parsers.get(type);
            if (parseMethod != null)
                return (T) parseMethod.parse(this, jsonObject);
            else {
                // An unknown type is logged and gives null rather than an exception, as does an
                // object with none of the three keys.
                log.e("parser not defined for: " + type);
            }

            return null;
        } catch (JSONException e) {
            log.d("failed to parse object", e);
            throw new ModelParserException(e);
        }
    }

    public interface ParseMethod<T extends BaseModel> {
        T parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException, ModelParserException;
    }
}
