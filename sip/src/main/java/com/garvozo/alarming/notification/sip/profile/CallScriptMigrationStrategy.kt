/*
 * Migrates call script settings records from the database into "core" resources, with one create
 * operation per locale. Records are grouped by locale. Each record's fields are encoded to JSON
 * and stored as config.json. Any of four fixed locales that has no migrated record then gets a
 * default script. The resulting operations are returned with the table names for the migration
 * framework.
 */
package com.garvozo.alarming.notification.sip.profile

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.LastModification
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext
import java.util.Locale
import org.apache.commons.lang3.LocaleUtils
import simpleorm.dataset.SQuery
import simpleorm.dataset.SRecordInstance
import simpleorm.dataset.SRecordMeta
import simpleorm.dataset.SSelectMode

class CallScriptMigrationStrategy : IdbMigrationStrategy {

    companion object {
        /**
         * Pretty printing and serializeNulls mean fields whose value is null are still written
         * into config.json.
         */
        private val GSON: Gson =
            GsonBuilder().run {
                setPrettyPrinting()
                serializeNulls()
                create()
            }

        private val encoder =
            DefaultRecordEncodingDelegate.newBuilder().run {
                // Replaces the default encoding of the locale field. The stored string is parsed
                // and re-rendered through Locale.toString, so "en_US" comes out as "en_US". A
                // string that LocaleUtils cannot parse throws during encoding.
                withFieldEncoder(ScriptSettingsRecord.Locale) {
                   rec, json -> json.add("locale", JsonPrimitive(LocaleUtils.toLocale(rec.getString(ScriptSettingsRecord.Locale)).toString()))
                }
                build()
            }
    }

    override fun getStrategyName(): String = "Call Script Migrator"

    override fun getRecordMetas(): List<SRecordMeta<out SRecordInstance>> = listOf(ScriptSettingsRecord.META)

    private fun MutableMap<Locale, ChangeOperation>.ensureExists(locale: Locale) {
        if (containsKey(locale)) return // nothing to do, one already exists

        // Default scripts are looked up by the same Locale key that the operations map uses.
        val config = CallScriptConfig.DefaultScripts[locale]

        put(
            locale,
            ChangeOperation.newCreateOp(
                LastModification.update(
                    Resource.newBuilder().run {
                        resourceCollectionName = "core"
                        // This uses the same path scheme as migrated records. The containsKey
                        // guard above keeps a default and a migrated record from targeting the
                        // same path.
                        resourcePath = CallScriptConfig.RESOURCE_TYPE.childPath(locale.toString())
                        // Unlike migrated records, which store raw JSON under config.json,
                        // defaults are written through the config codec.
                        CallScriptConfig.META.codec.encode(config, this)
                        build()
                    },
                    "8.3-migration")))
    }

    override fun migrate(context: MigrationContext): IdbMigrationStrategy.MigrationResult {
        val session = context.persistenceSession

        // If several records share a locale, associateBy keeps the last one, so each locale yields
        // at most one operation.
        val records = session.query(SQuery(ScriptSettingsRecord.META, SSelectMode.SALL))
            .associateBy { it.locale }

        val operations =
            records.mapValuesTo(mutableMapOf<Locale, ChangeOperation>()) { (locale, rec) ->
                val elem = encoder.encodeRecord(RecordEncodingContext(context, rec))
                val determ = JsonUtilities.createDeterministicCopy(elem)
                val json = GSON.toJson(determ)

                ChangeOperation.newCreateOp(
                    LastModification.update(
                        Resource.newBuilder().run {
                            resourceCollectionName = "core"
                            resourcePath = CallScriptConfig.RESOURCE_TYPE.childPath(locale.toString())
                            putData("config.json", json)
                            build()
                        },
                        "8.3-migration"))
            }

        // Defaults are added only after the records are migrated, so a stored record wins. Keys
        // match by Locale equality, so a record for "en" blocks the English default but one for
        // "en_US" does not.
        operations.ensureExists(Locale.ENGLISH)
        operations.ensureExists(CallScriptConfig.SPANISH)
        operations.ensureExists(Locale.FRENCH)
        operations.ensureExists(Locale.ITALIAN)

        // mutableMapOf keeps insertion order, so migrated operations come first, followed by any
        // defaults in the order they were added.
        return IdbMigrationStrategy.MigrationResult(operations.values.toList(), tableNames)
    }
}
