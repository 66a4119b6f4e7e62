import re,collections,sys
lines=open('/tmp/c.log').read().split('\n')
cls=collections.Counter(); rs=collections.defaultdict(set); mem=collections.Counter(); pk=collections.Counter()
for i,l in enumerate(lines):
    m=re.search(r'ERROR\] (\S+\.java):\[\d+,\d+\] (.*)',l)
    if not m: continue
    f=m.group(1).split('/java/')[-1]
    msg=m.group(2)
    if msg.startswith('package') and 'does not exist' in msg: pk[msg.split()[1]]+=1
    if not msg.startswith('cannot find symbol'): continue
    s=lines[i+1].strip().replace('symbol:','').strip(); loc=lines[i+2].strip()
    mr=re.match(r'location: class (com\.cyridor\.(app|social)\.)?R\.(\w+)',loc)
    if mr: rs[mr.group(3)].add(s.split()[-1]); continue
    if s.startswith('class'): cls[s.split()[1]]+=1
    else: mem[(s,loc)]+=1
if '-r' in sys.argv:
    for k,v in rs.items(): print(k,len(v))
    for k,v in rs.items(): print(k,' '.join(sorted(v)))
elif '-m' in sys.argv:
    for (s,l),v in sorted(mem.items(),key=lambda x:x[0][1]): print(v,s,'|',l)
else:
    for k,v in sorted(cls.items()): print(v,k)
