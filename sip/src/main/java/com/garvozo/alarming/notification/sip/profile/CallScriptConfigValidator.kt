/*
 * Checks a call script configuration and collects every problem into one set of validation errors.
 * A null config gets only a general message. Otherwise the locale must be non-blank and parse as a
 * locale, and a non-blank voice must parse as a TTS voice descriptor. Errors are returned only
 * when at least one message was added.
 */
package com.garvozo.alarming.notification.sip.profile

import com.garvozo.ignition.gateway.config.ResourceValidator
import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor
import java.util.Optional
import org.apache.commons.lang3.LocaleUtils
import org.apache.commons.lang3.StringUtils

object CallScriptConfigValidator : ResourceValidator<CallScriptConfig> {

    private fun ValidationErrors.Builder.checkLocale(fieldName: String, locale: String) {
        // A blank locale gets its own message and is never passed to toLocale, so each field gets
        // at most one message.
        if (StringUtils.isBlank(locale)) addFieldMessage(fieldName, "locale cannot be blank")
            else try {
                LocaleUtils.toLocale(locale)
            } catch (e: IllegalArgumentException) {
                addFieldMessage(fieldName, "Could not parse locale '$locale': ${e.message}")
            }
    }

    // A blank voice is allowed; only a non-blank one has to parse
    private fun ValidationErrors.Builder.checkVoice(fieldName: String, voice: String?) {
        if (StringUtils.isBlank(voice)) return

        try {
            TTSVoiceDescriptor.parse(voice)
        } catch (e: TTSVoiceDescriptor.InvalidTTSVoiceDescriptorException) {
            // The parser's exception message is used unchanged as the field message.
            addFieldMessage(fieldName, e.message)
        }
    }

    override fun validate(config: CallScriptConfig?): Optional<ValidationErrors> {
        val builder = ValidationErrors.newBuilder()

        // A null config gets a message that is not tied to any field, and the field checks are
        // skipped.
        if (config == null) builder.addMessage("Settings cannot be null")
            else {
                builder.checkLocale("locale", config.localeString)
                builder.checkVoice("voice", config.voice)
            }

        // Returns an empty Optional when no check added a message.
        return builder.buildIfNotEmpty()
    }

    /**
     * Lets callers write CallScriptConfigValidator(config) and get the same result as validate.
     */
    operator fun invoke(config: CallScriptConfig?): Optional<ValidationErrors> = validate(config)
}
