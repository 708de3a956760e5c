/*
 * Defines the call script configuration resource: a locale plus a spoken prompt text for each step
 * of a call, and an optional voice. Any text left null falls back to the string-bundle default for
 * the stored locale, read at the time of each call. DefaultScripts builds fully filled scripts for
 * four locales from the same bundle keys. The companion registers the bundle, then builds the
 * resource type metadata, whose default config, JSON Locale adapter and extra localeDescription
 * route field all rely on that bundle and on locale parsing.
 */
package com.garvozo.alarming.notification.sip.profile

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.util.JsonHandler
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValueKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.TitleKey
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor
import java.lang.reflect.Type
import java.util.Locale
import org.apache.commons.lang3.LocaleUtils
import org.apache.commons.lang3.StringUtils

/**
 * The locale is kept as a raw string and parsed on each use, so a value that LocaleUtils cannot
 * parse only fails when a getter or localeDescription runs. The DefaultValueKey on each text field
 * names the same bundle key that the matching getter falls back to.
 */
data class CallScriptConfig(
    @field:DefaultValue("en")
    @field:ExampleValue("en_US")
    @field:TitleKey("CallScriptConfig.Locale.Name")
    @field:DescriptionKey("CallScriptConfig.Locale.Desc")
    private val locale: String,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Voice.Name")
    @field:DescriptionKey("CallScriptConfig.Voice.Desc")
    @field:DefaultValue("null")
    @field:ExampleValue("MaryTTS/en/mary")
    val voice: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Greeting.Name")
    @field:DescriptionKey("CallScriptConfig.Greeting.Desc")
    @field:DefaultValueKey("CallScriptConfig.Greeting.Default")
    private val greeting: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Challenge.Name")
    @field:DescriptionKey("CallScriptConfig.Challenge.Desc")
    @field:DefaultValueKey("CallScriptConfig.Challenge.Default")
    private val challenge: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.NonChallenge.Name")
    @field:DescriptionKey("CallScriptConfig.NonChallenge.Desc")
    @field:DefaultValueKey("CallScriptConfig.NonChallenge.Default")
    private val nonChallenge: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.InvalidPin.Name")
    @field:DescriptionKey("CallScriptConfig.InvalidPin.Desc")
    @field:DefaultValueKey("CallScriptConfig.InvalidPin.Default")
    private val invalidPin: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Summary.Name")
    @field:DescriptionKey("CallScriptConfig.Summary.Desc")
    @field:DefaultValueKey("CallScriptConfig.Summary.Default")
    private val summary: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.ActiveMessage.Name")
    @field:DescriptionKey("CallScriptConfig.ActiveMessage.Desc")
    @field:DefaultValueKey("CallScriptConfig.ActiveMessage.Default")
    private val activeMessage: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.ClearMessage.Name")
    @field:DescriptionKey("CallScriptConfig.ClearMessage.Desc")
    @field:DefaultValueKey("CallScriptConfig.ClearMessage.Default")
    private val clearMessage: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Option1.Name")
    @field:DescriptionKey("CallScriptConfig.Option1.Desc")
    @field:DefaultValueKey("CallScriptConfig.Option1.Default")
    private val option1: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.AckConf.Name")
    @field:DescriptionKey("CallScriptConfig.AckConf.Desc")
    @field:DefaultValueKey("CallScriptConfig.AckConf.Default")
    private val ackConf: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Option2.Name")
    @field:DescriptionKey("CallScriptConfig.Option2.Desc")
    @field:DefaultValueKey("CallScriptConfig.Option2.Default")
    private val option2: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.IgnoreConf.Name")
    @field:DescriptionKey("CallScriptConfig.IgnoreConf.Desc")
    @field:DefaultValueKey("CallScriptConfig.IgnoreConf.Default")
    private val ignoreConf: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Option3.Name")
    @field:DescriptionKey("CallScriptConfig.Option3.Desc")
    @field:DefaultValueKey("CallScriptConfig.Option3.Default")
    private val option3: String? = null,
    @field:IsNullable
    @field:TitleKey("CallScriptConfig.Closing.Name")
    @field:DescriptionKey("CallScriptConfig.Closing.Desc")
    @field:DefaultValueKey("CallScriptConfig.Closing.Default")
    private val closing: String? = null) {
    // Returns the stored text without parsing it, so it works even when getLocale would throw.
    val localeString: String get() = locale

    // LocaleUtils splits on underscores; "en_US" becomes language en and country US, and a
    // malformed string throws IllegalArgumentException.
    fun getLocale(): Locale = LocaleUtils.toLocale(locale)

    // Unset texts fall back to the bundle's localized default for this locale
    fun getGreeting(): String = greeting ?: lookupDefault(locale, "CallScriptConfig.Greeting.Default")

    fun getChallenge(): String = challenge ?: lookupDefault(locale, "CallScriptConfig.Challenge.Default")

    fun getNonChallenge(): String = nonChallenge ?: lookupDefault(locale, "CallScriptConfig.NonChallenge.Default")

    fun getInvalidPin(): String = invalidPin ?: lookupDefault(locale, "CallScriptConfig.InvalidPin.Default")

    fun getSummary(): String = summary ?: lookupDefault(locale, "CallScriptConfig.Summary.Default")

    fun getActiveMessage(): String = activeMessage ?: lookupDefault(locale, "CallScriptConfig.ActiveMessage.Default")

    fun getClearMessage(): String = clearMessage ?: lookupDefault(locale, "CallScriptConfig.ClearMessage.Default")

    fun getOption1(): String = option1 ?: lookupDefault(locale, "CallScriptConfig.Option1.Default")

    fun getAckConf(): String = ackConf ?: lookupDefault(locale, "CallScriptConfig.AckConf.Default")

    fun getOption2(): String = option2 ?: lookupDefault(locale, "CallScriptConfig.Option2.Default")

    fun getIgnoreConf(): String = ignoreConf ?: lookupDefault(locale, "CallScriptConfig.IgnoreConf.Default")

    fun getOption3(): String = option3 ?: lookupDefault(locale, "CallScriptConfig.Option3.Default")

    fun getClosing(): String = closing ?: lookupDefault(locale, "CallScriptConfig.Closing.Default")

    // Returns null both when voice is null or blank and when TTSVoiceDescriptor.parse throws, so
    // callers cannot tell a bad voice string from an unset one.
    fun getPreferredVoice(): TTSVoiceDescriptor? {
        return if (StringUtils.isBlank(voice)) {
            null
        } else {
            // runCatching turns any exception from parse into a null result rather than letting it
            // escape the getter.
            runCatching {
                TTSVoiceDescriptor.parse(voice)
            }.getOrNull()
        }
    }

    // Holds the built-in scripts, one per supported locale, with every text taken from the bundle.
    object DefaultScripts {
        /**
         * Each get() call builds a new instance and repeats all the bundle lookups, so these are
         * not cached.
         */
        @JvmStatic
        val english: CallScriptConfig get() = defaultConfigFor(Locale.ENGLISH)

        @JvmStatic
        val spanish: CallScriptConfig get() = defaultConfigFor(SPANISH)

        @JvmStatic
        val french: CallScriptConfig get() = defaultConfigFor(Locale.FRENCH)

        @JvmStatic
        val italian: CallScriptConfig get() = defaultConfigFor(Locale.ITALIAN)

        /**
         * Unlike the getters above, this list is filled once when DefaultScripts is first
         * initialized and is reused after that.
         */
        @JvmStatic
        val all: List<CallScriptConfig> = listOf(
            english,
            spanish,
            french,
            italian
        )

        /**
         * These are the four locales that the get operator below accepts; a lookup for any other
         * locale throws.
         */
        @JvmStatic
        val locales: Set<Locale> = setOf(
            Locale.ENGLISH,
            Locale.FRENCH,
            Locale.ITALIAN,
            SPANISH
        )

        /**
         * Matching uses Locale equality, so the locale must be exact: Locale("es") matches
         * SPANISH, but Locale("en", "US") is not ENGLISH and throws.
         */
        operator fun get(locale: Locale): CallScriptConfig {
            return when (locale) {
                Locale.ENGLISH -> english
                SPANISH -> spanish
                Locale.FRENCH -> french
                Locale.ITALIAN -> italian
                else -> throw IllegalArgumentException("No default exists for locale \"$locale\"")
            }
        }
    }
    companion object {
        /**
         * This runs first in the companion, so the bundle is registered before META below calls
         * DEFAULT, which fills in texts through lookupDefault.
         */
        init { BundleUtil.get().addBundle(CallScriptConfig::class.java) }

        private const val API_TAG_NAME = "call-script"
        private const val API_GROUP = "Call Script"

        /**
         * Language-only Spanish; its toString is "es", and that is the value stored as the locale
         * of the Spanish default script.
         */
        val SPANISH = Locale("es")

        /**
         * Delegates to DefaultScripts.english, so each read returns a new fully filled English
         * script.
         */
        @JvmStatic
        val DEFAULT: CallScriptConfig get() = DefaultScripts.english

        /**
         * Every bundle lookup, from both the getters and the default scripts, passes through this
         * overload.
         */
        private fun lookupDefault(locale: Locale, key: String): String {
            return BundleUtil.get().getString(locale, key)
        }

        /**
         * Parses the instance's locale string first, so a malformed locale fails here with
         * IllegalArgumentException before any bundle lookup.
         */
        private fun lookupDefault(locale: String, key: String): String {
            return lookupDefault(LocaleUtils.toLocale(locale), key)
        }

        /**
         * Fills every text field from the bundle, so the result does not rely on getter fallbacks;
         * voice stays null.
         */
        private fun defaultConfigFor(locale: Locale): CallScriptConfig {
            // Inside the block, this is the locale's string form, for example "fr" for
            // Locale.FRENCH, while locale still refers to the Locale parameter, so the Locale
            // overload of lookupDefault is the one chosen.
            return with(locale.toString()) {
                CallScriptConfig(
                    locale = this,
                    greeting = lookupDefault(locale, "CallScriptConfig.Greeting.Default"),
                    challenge = lookupDefault(locale, "CallScriptConfig.Challenge.Default"),
                    nonChallenge = lookupDefault(locale, "CallScriptConfig.NonChallenge.Default"),
                    invalidPin = lookupDefault(locale, "CallScriptConfig.InvalidPin.Default"),
                    summary = lookupDefault(locale, "CallScriptConfig.Summary.Default"),
                    activeMessage = lookupDefault(locale, "CallScriptConfig.ActiveMessage.Default"),
                    clearMessage = lookupDefault(locale, "CallScriptConfig.ClearMessage.Default"),
                    option1 = lookupDefault(locale, "CallScriptConfig.Option1.Default"),
                    ackConf = lookupDefault(locale, "CallScriptConfig.AckConf.Default"),
                    option2 = lookupDefault(locale, "CallScriptConfig.Option2.Default"),
                    ignoreConf = lookupDefault(locale, "CallScriptConfig.IgnoreConf.Default"),
                    option3 = lookupDefault(locale, "CallScriptConfig.Option3.Default"),
                    closing = lookupDefault(locale, "CallScriptConfig.Closing.Default")
                )
            }
        }

        @JvmField
        val RESOURCE_TYPE = ResourceType("com.garvozo.sip-notification", "script-settings")

        /**
         * Converts a Locale to and from its plain string form, so Locale("es") is written as "es"
         * and read back through LocaleUtils.
         */
        @JvmField
        val LocaleGson = object : JsonHandler<Locale>() {
            override fun serialize(src: Locale, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                return JsonPrimitive(src.toString())
            }

            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext,
            ): Locale {
                // Requires a JSON string; the value must be in the underscore form that
                // LocaleUtils accepts, or parsing throws.
                return LocaleUtils.toLocale(json.asString)
            }
        }

        /**
         * Built once when the companion is initialized; defaultConfig evaluates DEFAULT eagerly,
         * which performs the English bundle lookups at that point.
         */
        @JvmField
        val META = ResourceTypeMeta.newBuilder(CallScriptConfig::class.java).apply {
            resourceType(RESOURCE_TYPE)
            categoryName(API_GROUP)
            defaultConfig(DEFAULT)
            buildRouteDelegate { routes ->
                with(routes) {
                    openApiGroupName(API_GROUP)
                    openApiTagName(API_TAG_NAME)
                    configSchema(CallScriptConfig::class.java)
                    // Starts from the capability set the builder supplies and removes the copy,
                    // move and rename operations from this resource type's API routes.
                    buildCapabilitySet { set ->
                        set.remove(ResourceRouteDelegate.ApiCapability.Copy_Resource)
                        set.remove(ResourceRouteDelegate.ApiCapability.Move_Resource)
                        set.remove(ResourceRouteDelegate.ApiCapability.Rename_Resource)
                    }
                    // Adds a computed field to each script in API output; it parses the locale, so
                    // a config with an unparseable locale fails when this field is built.
                    addField("localeDescription") { scriptConfig ->
                        JsonObject().apply {
                            // The display values come from the no-argument Locale getters, which
                            // use the JVM's default display locale; for "en_US" under an English
                            // default they give "English" and "United States", and an empty string
                            // for the script and variant.
                            with(scriptConfig.getLocale()) {
                                addProperty("displayName", displayName)
                                addProperty("displayScript", displayScript)
                                addProperty("displayCountry", displayCountry)
                                addProperty("displayLanguage", displayLanguage)
                                addProperty("displayVariant", displayVariant)
                            }
                        }
                    }
                }
            }
            // Registers the Locale adapter with this resource's Gson builder so that Locale values
            // use their string form when serialized.
            buildGson { gson ->
                gson.registerTypeAdapter(Locale::class.java, LocaleGson)
            }
            withValidator(CallScriptConfigValidator)
        }.build()
    }
}
