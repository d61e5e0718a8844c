// A stand-in for the unpick library.
package daomephsta.unpick.api.constantgroupers;

import daomephsta.unpick.api.classresolvers.IClassResolver;
import daomephsta.unpick.constantmappers.datadriven.parser.v3.UnpickV3Reader;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;

public final class ConstantGroupers
{
	public static DataDrivenBuilder dataDriven()
	{
		return new DataDrivenBuilder();
	}

	public static final class DataDrivenBuilder
	{
		private IClassResolver classResolver;
		private final Map<String, Map<Object, FieldInsnNode>> groups = new HashMap<>();
		// Keyed as owner.nameDescriptor#index.
		private final Map<String, Map<Object, FieldInsnNode>> params = new HashMap<>();

		public DataDrivenBuilder classResolver(IClassResolver classResolver)
		{
			this.classResolver = classResolver;
			return this;
		}

		public DataDrivenBuilder mappingSource(Reader mappingSource) throws IOException
		{
			new UnpickV3Reader(mappingSource).accept((words, line) ->
			{
				// group type name owner.FIELD
				if (words[0].equals("group") && words.length == 4)
				{
					int dot = words[3].lastIndexOf('.');
					String owner = words[3].substring(0, dot).replace('.', '/');
					classResolver.resolveClass(owner).fields.stream()
						.filter(field -> field.name.equals(words[3].substring(dot + 1)))
						.forEach(field -> groups.computeIfAbsent(words[2], name -> new HashMap<>()).put(field.value, new FieldInsnNode(Opcodes.GETSTATIC, owner, field.name, field.desc)));
				}
				// target_method owner name descriptor param index group
				else if (words.length == 7)
					params.put(words[1].replace('.', '/') + '.' + words[2] + words[3] + '#' + words[5], groups.computeIfAbsent(words[6], name -> new HashMap<>()));
			});
			return this;
		}

		public Map<String, Map<Object, FieldInsnNode>> build()
		{
			return params;
		}
	}
}
